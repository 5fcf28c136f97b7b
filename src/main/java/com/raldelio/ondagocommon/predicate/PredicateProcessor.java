/*
 * Filters lists of items by a Predicate tree and returns the items that satisfy it. process
 * dispatches on the operator. AND, OR and NOT recurse over child predicates and combine the child
 * results by intersection, union or difference. The comparison, IN and CONTAINS operators read
 * each item's field by a dotted path and test it against the predicate's value, obtained with the
 * shared TokenResolver and an optional TokenDataObject context. String predicate values are
 * converted to the field's type before comparing, and the JSONList and single-value entry points
 * feed the same list path.
 */
package com.raldelio.ondagocommon.predicate;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class PredicateProcessor {

    /**
     * Passed to Predicate.getValue by every operator that reads a predicate value.
     */
    private final TokenResolver tokenResolver;

    private static PredicateProcessor INSTANCE;

    public static void createInstance(TokenResolver tokenResolver) {
        INSTANCE = new PredicateProcessor(tokenResolver);
    }

    /**
     * Returns null until createInstance has been called. Each createInstance call replaces the
     * shared instance.
     */
    public static PredicateProcessor getInstance() {
        return INSTANCE;
    }

    public PredicateProcessor(TokenResolver tokenResolver) {
        this.tokenResolver = tokenResolver;
    }

    public JSONList process(Predicate pd, JSONList sourceList) {
        return process(pd, sourceList, null);
    }

    /**
     * Copies the maps out of the JSONList, filters them with the generic process, then copies the
     * survivors into a new SimpleJSONList, so the source list is left as it is.
     */
    public JSONList process(Predicate pd, JSONList sourceList, TokenDataObject currentContext) {
        List<JSONMap> tmp = new ArrayList<JSONMap>();
        for (int i = 0; i < sourceList.size(); i++) {
            tmp.add(sourceList.getMap(i));
        }
        List<JSONMap> result = process(pd, tmp, currentContext);
        JSONList list = new SimpleJSONList();
        for (JSONMap map : result) {
            list.add(map);
        }
        return list;
    }

    public boolean isTrueForValue(Predicate pd, JSONList sourceList) {
        return isTrueForValue(pd, sourceList, null);
    }

    /**
     * True when at least one map of the list passes the predicate.
     */
    public boolean isTrueForValue(Predicate pd, JSONList sourceList, TokenDataObject currentContext) {
        JSONList result = process(pd, sourceList, currentContext);
        return result.size() > 0;
    }

    public <VALUE_TYPE> List<VALUE_TYPE> process(Predicate pd, List<VALUE_TYPE> sourceList) {
        return process(pd, sourceList, null);
    }

    /**
     * Dispatches on the operator. Every branch builds a new list, so callers may change the result
     * without touching sourceList.
     */
    public <VALUE_TYPE> List<VALUE_TYPE> process(Predicate pd, List<VALUE_TYPE> sourceList, TokenDataObject currentContext) {
        // A null predicate, a null list or an empty list yields an empty result rather than an
        // error, so even ALWAYS_TRUE gives an empty list here for empty input.
        if (pd == null || sourceList == null || sourceList.size() == 0) {
            return new ArrayList<VALUE_TYPE>();//nothing to process
        }

        Predicate.Operator op = pd.getOperator();
        List<VALUE_TYPE> result = null;
        switch (op) {
            case AND:
                result = processAndOperator(pd, sourceList, currentContext);
                break;
            case EQUAL:
                result = processComparison(pd, sourceList, currentContext);
                break;
            case GREATER_THAN:
                result = processComparison(pd, sourceList, currentContext);
                break;
            case GREATER_THAN_OR_EQUAL:
                result = processComparison(pd, sourceList, currentContext);
                break;
            case IN:
                result = processInOperator(pd, sourceList, currentContext);
                break;
            case LESS_THAN:
                result = processComparison(pd, sourceList, currentContext);
                break;
            case LESS_THAN_OR_EQUAL:
                result = processComparison(pd, sourceList, currentContext);
                break;
            case OR:
                result = processOrOperator(pd, sourceList, currentContext);
                break;
            case NOT:
                result = processNotOperator(pd, sourceList, currentContext);
                break;
            case ALWAYS_TRUE:
                result = new ArrayList<VALUE_TYPE>(sourceList);
                break;
            case ALWAYS_FALSE:
                result = new ArrayList<VALUE_TYPE>();
                break;
            case NOT_EQUAL:
                result = processComparison(pd,sourceList, currentContext);
                break;
            case CONTAINS:
                // CONTAINS ignores currentContext, because processContainsOperator reads the value
                // without it.
                result = processContainsOperator(pd, sourceList);
                break;
            // Any operator not listed falls through to null, which the next step turns into an
            // empty list, so it matches nothing.
            default:
                result = null;
                break;
        }
        result = result == null ? new ArrayList<VALUE_TYPE>() : result;
        return result;
    }

    public <VALUE_TYPE> boolean isTrueForValue(Predicate pd, VALUE_TYPE sourceValue) {
        return isTrueForValue(pd, sourceValue, null);
    }

    public <VALUE_TYPE> boolean isTrueForValue(Predicate pd, VALUE_TYPE sourceValue, TokenDataObject currentContext) {
        // Unlike process, pd must be non-null here. ALWAYS_TRUE and ALWAYS_FALSE answer at once,
        // so they hold even for a null sourceValue.
        if (Predicate.Operator.ALWAYS_TRUE.equals(pd.getOperator())) {
            return true;
        } else if (Predicate.Operator.ALWAYS_FALSE.equals(pd.getOperator())) {
            return false;
        }

        // The single value goes through the list path. With no field name, getValueToCompare
        // compares the value itself.
        List<VALUE_TYPE> sourceList = ArrayUtils.newList(sourceValue);
            List<VALUE_TYPE> result = process(pd, sourceList, currentContext);
            return result.size() > 0 ? true : false;
    }

    /**
     * Intersects the child results. tmp0 starts as the first child's matches, and each later child
     * keeps only the items of tmp0 it also matched, so the order follows the first child. For
     * example, children matching [c, a] and [a, b] give [a]. Membership uses a HashSet, so items
     * need consistent equals and hashCode.
     */
    private <VALUE_TYPE> List<VALUE_TYPE> processAndOperator(Predicate pd, List<VALUE_TYPE> sourceList,
            TokenDataObject currentContext) {
        List<VALUE_TYPE> result = new ArrayList<VALUE_TYPE>();
        List<Predicate> predicates = pd.getPredicates();
        if (predicates != null && predicates.size() > 0) {
            List<VALUE_TYPE> tmp0 = process(predicates.get(0), sourceList, currentContext);
            List<VALUE_TYPE> tmp1 = null;
            for (int i=1; i<predicates.size(); i++) {
                tmp1 = process(predicates.get(i), sourceList, currentContext);
                Set<VALUE_TYPE> tmp1Set = new HashSet<VALUE_TYPE>(tmp1);
                List<VALUE_TYPE> tmp2 = new ArrayList<VALUE_TYPE>();
                for (VALUE_TYPE itm0 : tmp0) {
                    if (tmp1Set.contains(itm0)) {
                        tmp2.add(itm0);
                    }
                }
                tmp1 = tmp2;
                if (tmp1.size() == 0) {//no need to proceed further since we already got one filtered list
                    //which has zero items. therefore there won't be any result
                    tmp0 = tmp1;
                    break;
                }
                tmp0 = tmp1;
            }
            result.addAll(tmp0);
        } else {//no predicates to process - so all are ok here
            result.addAll(sourceList);
        }
        return result;
    }

    /**
     * Unions the child results in first-seen order, skipping items already added. For example,
     * children matching [b] and [a, b] give [b, a]. The contains check relies on equals and scans
     * the growing result each time.
     */
    private <VALUE_TYPE> List<VALUE_TYPE> processOrOperator(Predicate pd, List<VALUE_TYPE> sourceList,
            TokenDataObject currentContext) {
        List<VALUE_TYPE> result = new ArrayList<VALUE_TYPE>();
        List<Predicate> predicates = pd.getPredicates();
        if (predicates != null && predicates.size() > 0) {
            for (Predicate p : predicates) {
                List<VALUE_TYPE> resultCandidate = process(p, sourceList, currentContext);
                for (VALUE_TYPE object : resultCandidate) {
                    if (result.contains(object)) {//this object is already been added by one of the previous -- ignore now
                        continue;
                    } else {
                        result.add(object);
                    }
                }
            }
        } else {//no predicates to process. consider all are ok here
            result.addAll(sourceList);
        }
        return result;
    }

    /**
     * Keeps the source items that match none of the child predicates, by running the children as
     * one OR and removing its matches. For example, source [a, b, c] with children matching [b]
     * gives [a, c]. Without child predicates the result is empty, unlike AND and OR, which then
     * keep every item.
     */
    private <VALUE_TYPE> List<VALUE_TYPE> processNotOperator(Predicate pd, List<VALUE_TYPE> sourceList,
            TokenDataObject currentContext) {
        List<VALUE_TYPE> result = new ArrayList<VALUE_TYPE>();
        List<Predicate> predicates = pd.getPredicates();
        if (predicates != null && predicates.size() > 0) {
            // The pivot copies the field name and value, but processOrOperator reads only its
            // child predicates.
            Predicate dummyPivotPredicate = new Predicate();
            dummyPivotPredicate.setFieldName(pd.getFieldName());
            dummyPivotPredicate.setValue(pd.getValue(tokenResolver, currentContext));
            dummyPivotPredicate.setOperator(Predicate.Operator.OR);
            dummyPivotPredicate.setPredicates(predicates);
            List<VALUE_TYPE> pivotResult = process(dummyPivotPredicate, sourceList, currentContext);

            //now add to result only those values that are not available in the pivot result
            for (VALUE_TYPE object : sourceList) {
                if (pivotResult.contains(object)) {//if contained this must be ignored in the final result
                    continue;
                } else {
                    result.add(object);
                }
            }
        }
        return result;
    }

    /**
     * Keeps each item whose field value, found by the dotted fieldName, satisfies the operator
     * against the predicate value. For example, an Integer field 5 with value "3" and GREATER_THAN
     * converts the value to 3 and keeps the item.
     */
    private <VALUE_TYPE> List<VALUE_TYPE> processComparison(Predicate pd, List<VALUE_TYPE> sourceList,
            TokenDataObject currentContext) {
        List<VALUE_TYPE> result = new ArrayList<VALUE_TYPE>();
        String fieldName = pd.getFieldName();
        Predicate.Operator op = pd.getOperator();
        Object value = pd.getValue(tokenResolver, currentContext);
        for (VALUE_TYPE object : sourceList) {
            Object fieldextendingMap = getValueToCompare(object, fieldName);
            // Conversion is tried only when both sides are present and their classes differ.
            // stringToObject leaves non-string values as they are.
            if (value != null && fieldextendingMap != null && !value.getClass().equals(fieldextendingMap.getClass())) {
                value = stringToObject(value, fieldextendingMap, object);
            }
            boolean isOk = true;
            // A MultiValue field passes if any one of its values passes, each compared against the
            // predicate value converted to that value's own type.
            if(fieldextendingMap instanceof MultiValue){
                isOk = false;
                for(Object obj : ((MultiValue)fieldextendingMap).values()){
                    isOk = isComparisonTrue(obj, stringToObject(value, obj, object), op);
                    if(isOk){
                        break;
                    }
                }
            } else {
                isOk = isComparisonTrue(fieldextendingMap, value, op);
            }
            if (isOk) {//add to final list
                result.add(object);
            }
        }
        return result;
    }

    /**
     * Converts a string to the type of object. Dates are parsed with the first of ctx's date
     * formats that succeeds. Integer, Double, Float and Long use their parse methods. Empty strings,
     * non-strings, unmatched dates and text that does not parse as the number come back unchanged.
     */
    public Object stringToObject(Object value, Object object, Object ctx) {
        if (value instanceof String) {
            // An empty string is returned as is, so an empty predicate value never becomes false
            // or a number.
            if (((String) value).isEmpty())
                return value;
            if (object instanceof Date) {
                // Date formats come only from a JSONMap or FormModelObject context. Any other
                // context, or a null format list, leaves the string unconverted.
                List<SimpleDateFormat> dateFormats = null;
                if (ctx instanceof JSONMap) {//JSON object model
                    dateFormats = ((JSONMap)ctx).getDateFormats();
                } else if (ctx instanceof FormModelObject) {
                    dateFormats = ((FormModelObject) ctx).getDateFormats();
                }
                if (dateFormats != null) {
                    for (SimpleDateFormat format : dateFormats) {
                        Date dt = null;
                        try {
                            // The first format that parses wins, and a ParseException moves on to
                            // the next format.
                            dt = format.parse((String) value);
                            return dt;
                        } catch (ParseException e) {
                        }
                    }
                }
            } else if (object instanceof Boolean) {
                // parseBoolean never fails: only "true" in any letter case gives true, and any
                // other text gives false.
                return Boolean.parseBoolean((String) value);
            } else {
                // Other field types, such as String or Short, fall through and keep the string.
                try {
                    if (object instanceof Integer) {
                        return Integer.parseInt((String)value);
                    } else if (object instanceof Double) {
                        return Double.parseDouble((String) value);
                    } else if (object instanceof Float) {
                        return Float.parseFloat((String) value);
                    } else if (object instanceof Long) {
                        return Long.parseLong((String) value);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        return value;
    }

    /**
     * Keeps each item whose field value is one of the predicate's values. A string value is split
     * on commas and each part converted to the field's type. With an Integer field 2, "1,2"
     * matches, but the parts are not trimmed, so in "1, 2" the part " 2" stays a string and does
     * not equal 2.
     */
    private <VALUE_TYPE> List<VALUE_TYPE> processInOperator(Predicate pd, List<VALUE_TYPE> sourceList,
            TokenDataObject currentContext) {
        List<VALUE_TYPE> result = new ArrayList<VALUE_TYPE>();
        Object value = pd.getValue(tokenResolver, currentContext);
        String fieldName = pd.getFieldName();
        for (VALUE_TYPE source : sourceList) {
            Object obj = getValueToCompare(source, fieldName);
            // a comma separated value is converted to the type of the compared field
            if (value instanceof String) {
                String[] strArr = ((String)value).split(",");
                List<Object> tmpLst = new ArrayList<Object>();
                for (String str : strArr) {
                    tmpLst.add(stringToObject(str, obj, source));
                }
                value = tmpLst;
            }
            if (value instanceof Collection) {
                boolean isContains = false;
                if(obj instanceof MultiValue){
                    for(Object val : ((MultiValue)obj).values()){
                        isContains = ((Collection<?>)value).contains(val);
                        if(isContains){
                            break;
                        }
                    }
                } else {
                    isContains = ((Collection<?>)value).contains(obj);
                }
                if (isContains) {//possible candidate for final result
                    result.add(source);
                }
            } else if (value instanceof JSONList) {
                if (((JSONList)value).contains(obj)) {
                    result.add(source);
                }
            }
        }
        return result;
    }

    /**
     * Keeps items whose field value is a String that contains the predicate's String value,
     * case-sensitive as String.contains is. Non-string sides never match, and an empty value
     * matches every string field. The value is taken without a context.
     */
    private <VALUE_TYPE> List<VALUE_TYPE> processContainsOperator(Predicate pd, List<VALUE_TYPE> sourceList) {
        List<VALUE_TYPE> result = new ArrayList<VALUE_TYPE>();
        Object value = pd.getValue(tokenResolver);
        String fieldName = pd.getFieldName();
        for (VALUE_TYPE source : sourceList) {
            Object obj = getValueToCompare(source, fieldName);
            if (value != null && source != null) {
                if (value instanceof String && obj instanceof String) {
                    if (((String)obj).contains(((String)value))) {
                        result.add(source);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Simple implementation for retrieving a value by a dotted field path. Ex:- user.id will
     * return the id value of the user object. Array cases are not handled.
     * @param source the object from which the value has to be retrieved
     * @param fieldName the field path whose value has to be returned
     * @return the resolved value. {@code null} if the combination is not valid
     * */
    private <VALUE_TYPE> VALUE_TYPE getValueToCompare(VALUE_TYPE source, String fieldName) {
        // Without a field name the item itself is compared, which is how lists of plain values are
        // filtered. A null source stays null, which also ends a walk through a null intermediate
        // value.
        if (fieldName == null || source == null) {
            return source;
        }
        VALUE_TYPE value = null;
        String currentFieldName = extractCurrentFieldName(fieldName);
        // Only JSONMap, FormModelObject and Map can be stepped into. Any other object yields null
        // for the rest of the path.
        if (source instanceof JSONMap) {
            value = (VALUE_TYPE) ((JSONMap) source).get(currentFieldName);
        } else if (source instanceof FormModelObject) {
            value = (VALUE_TYPE) ((FormModelObject) source).get(currentFieldName);
        } else if (source instanceof Map) {
            value = (VALUE_TYPE) ((Map<?, ?>) source).get(currentFieldName);
        } else {
            value = null;
        }
        String nextFieldName = extractNextFieldName(fieldName);
        value = (nextFieldName == null) ? value : getValueToCompare(value, nextFieldName);

        return value;
    }

    /**
     * Takes the part before the first dot: "a.b.c" gives "a", and a name without dots is returned
     * whole.
     */
    private String extractCurrentFieldName(String fieldName) {
        String name = fieldName;
        int idx = fieldName.indexOf(".");
        if (idx >= 0) {
            name = fieldName.substring(0, idx);
        }
        return name;
    }

    /**
     * Takes the part after the first dot: "a.b.c" gives "b.c". A name without a dot gives null,
     * which ends the recursion in getValueToCompare.
     */
    private String extractNextFieldName(String fieldName) {
        String name = fieldName;
        int idx = fieldName.indexOf(".");
        if (idx >= 0) {//truncate the string
            name = fieldName.substring(idx + 1);
        } else {
            name = null;
        }
        return name;
    }

    /**
     * Values of different classes never compare, so only NOT_EQUAL holds for them. For example,
     * Integer 5 against Long 5 fails EQUAL and passes NOT_EQUAL. The ordering operators need both
     * sides non-null and Comparable, or they give false, as does any operator without a case here.
     */
    private <VALUE_TYPE> boolean isComparisonTrue(VALUE_TYPE objectToCompare,
            Object comparedObject, Predicate.Operator operator) {
        if (objectToCompare != null && comparedObject != null) {//comparing must be on the same object type
            if (!objectToCompare.getClass().equals(comparedObject.getClass())) {
                return operator.equals(Predicate.Operator.NOT_EQUAL) ? true : false;
            }
        }
        switch (operator) {
        case EQUAL:
            return ObjectUtils.areValuesEqual(objectToCompare, comparedObject);
        case GREATER_THAN:
            if (objectToCompare instanceof Comparable && comparedObject instanceof Comparable) {
                // compareTo is called on the raw type. The class check above means both sides
                // share a class by this point.
                return ((Comparable) objectToCompare).compareTo(comparedObject) > 0 ? true : false;
            }
            break;
        case GREATER_THAN_OR_EQUAL:
            if (objectToCompare instanceof Comparable && comparedObject instanceof Comparable) {
                return ((Comparable) objectToCompare).compareTo(comparedObject) >= 0 ? true : false;
            }
            break;
        case LESS_THAN:
            if (objectToCompare instanceof Comparable && comparedObject instanceof Comparable) {
                return ((Comparable) objectToCompare).compareTo(comparedObject) < 0 ? true : false;
            }
            break;
        case LESS_THAN_OR_EQUAL:
            if (objectToCompare instanceof Comparable && comparedObject instanceof Comparable) {
                return ((Comparable) objectToCompare).compareTo(comparedObject) <= 0 ? true : false;
            }
            break;
        case NOT_EQUAL:
            return !ObjectUtils.areValuesEqual(objectToCompare, comparedObject);
        }
        return false;
    }

}
