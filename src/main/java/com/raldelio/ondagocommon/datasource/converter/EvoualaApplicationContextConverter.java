/*
 * Turns the JSON description of an application resource into an `EvoualaApplicationContext`. A map
 * application gives a MAP context with no list config. A data application gives a DATA context
 * carrying a `GenericListConfig` built from its datasource and form descriptions. That config
 * picks title and summary fields from the form attributes, builds the detail form through the
 * injected `FormService`, and can attach filters. Only the JSON-to-model direction is implemented.
 */
package com.raldelio.ondagocommon.datasource.converter;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.model.EvoualaApplicationContext;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.ui.GenericListConfig;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.evouala.filter.DateTimeManipulationEvoualaFilter;
import com.raldelio.ondagocommon.service.evouala.filter.EvoualaFilter;
import com.raldelio.ondagocommon.service.evouala.filter.NormalEvoualaFilter;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class EvoualaApplicationContextConverter extends BaseConverter<EvoualaApplicationContext> {

	/**
	 * Used only to build the detail form of a data application.
	 */
	private final FormService formService;
	
	
	public EvoualaApplicationContextConverter(FormService formService) {
		super();
		this.formService = formService;
	}

	/**
	 * Returns null unless status is 1, data is present and resource_type is recognized. A data
	 * application also needs form and datasource objects and a datasource resource_id.
	 */
	@Override
	public EvoualaApplicationContext convert(JSONMap json) {
		EvoualaApplicationContext result = null;
		
		if(json!=null && json.hasField("status") && json.getInt("status")==1) {
			JSONMap data = json.getMap("data");
			
			if(data!=null) {
				
				String resourceType = data.getString("resource_type");
				
				if("application".equals(resourceType)) {
					//map application
					result = new EvoualaApplicationContext(EvoualaApplicationContext.EvoualaApplicationType.MAP, null);
				}else if("dataapplication".equals(resourceType)) {
					//data app
					JSONMap formJson = data.getMap("form");
					JSONMap datasourceJson = data.getMap("datasource");
					
					if(formJson!=null && datasourceJson!=null) {
						JSONMap mobileAppConfig = data.getMap("mobile_app_config");
						
						// The enableFilters flag is read first. apply_evouala_filters only
						// supplies its fallback, and a missing mobile_app_config means false.
						boolean hasFilters = (mobileAppConfig!=null ? mobileAppConfig.getOptBoolean("enableFilters", mobileAppConfig.getOptBoolean("apply_evouala_filters", false)):false);
						GenericListConfig dataListConfig = createListConfigFromEvoualaDatasourceDescription(datasourceJson, formJson, hasFilters);
						
						if(dataListConfig!=null) {
							// The autosaved flag is applied only when a detail form was built,
							// which happens only when the form had attributes.
							if(dataListConfig.getDetailForm()!=null && data.hasValue("config")) {
								dataListConfig.getDetailForm().setAutoSaved(data.getMap("config").getOptBoolean("autosaved_form", false));
							}
							
							// The application name replaces any title taken from the datasource
							// name.
							if(data.hasField("name")) {
								dataListConfig.setTitle(new MultiValue<String>(data.getString("name")));
							}
							
							result = new EvoualaApplicationContext(EvoualaApplicationContext.EvoualaApplicationType.DATA, dataListConfig);
						}
					}
				}
			}
		}
		
		
		return result;
	}

	@Override
	public JSONMap convert(EvoualaApplicationContext sourceObject) {
		//not implemented
		throw new UnsupportedOperationException();
	}

	/**
	 * Without resource_id this returns null, which makes `convert` return null too.
	 */
	private GenericListConfig createListConfigFromEvoualaDatasourceDescription(JSONMap datasourceJson,
			JSONMap formJson, boolean hasFilters) {
		//TODO for now, only support one field as id so we check id field in 'field_pk'
		GenericListConfig result = null;
		if(datasourceJson.hasValue("resource_id")) {
			result = new GenericListConfig();
			result.setLoadFromEvoualaDatasourceId(datasourceJson.getInt("resource_id"));
			
			if(datasourceJson.hasValue("name")) {
				result.setTitle(new MultiValue<String>(datasourceJson.getString("name")));
			}
			
			result.setDataIdFieldId(datasourceJson.getString("field_pk"));

			JSONList datasourceFields = datasourceJson.getList("fields");
			JSONList formFields = formJson.getList("attributes");
			JSONList tabs = formJson.getList("tabs");			
			
			result.setDataTitleTemplate(datasourceJson.getString("feature_title_template"));
			result.setDataSummaryTemplate(datasourceJson.getString("feature_description_template"));
			
			// Title field preference is name, then title, else the first attribute. Summary
			// preference is description, summary, overall, else the second attribute if there is
			// one. The search is limited to browsable fields when any are flagged, but the
			// fallbacks index the full attribute list. For example, browsable [title, overall]
			// gives title "title" and summary "overall".
			if(formFields!=null && formFields.size()>0) {
				JSONList displayedFields = getBrowsableFields(formFields);
				
				if(containsFieldNamed("name", displayedFields)) {
					result.setDataTitleFieldId("name");
				}else if(containsFieldNamed("title", displayedFields)) {
					result.setDataTitleFieldId("title");
				}else {
					result.setDataTitleFieldId(formFields.getMap(0).getString("name"));
				}
			
				if(containsFieldNamed("description", displayedFields)) {
					result.setDataSummaryFieldId("description");
				}else if(containsFieldNamed("summary", displayedFields)) {
					result.setDataSummaryFieldId("summary");
				}else if(containsFieldNamed("overall", displayedFields)) {
					result.setDataSummaryFieldId("overall");
				}else if(formFields.size()>1) {
					result.setDataSummaryFieldId(formFields.getMap(1).getString("name"));
				}
				
				String formId = null;
				
				// A numeric dynamic_form_id becomes the detail form's id in string form.
				if(datasourceJson.hasValue("dynamic_form_id")) {
					formId = String.valueOf(datasourceJson.getInt("dynamic_form_id"));
				}
				
				Form datasourceDetailForm = buildDetailFormFromEvoualaDatasourceFields(formFields, datasourceFields, tabs, result.getDataIdFieldId(), formId, true);
				result.setDetailForm(datasourceDetailForm);
			}else {
				// Without attributes, the title uses the id field and no detail form is set.
				result.setDataTitleFieldId(result.getDataIdFieldId());
			}
			
			result.setCanAddData(true);
			result.setCanDeleteData(true);
			
			// Filters get ids "s_0", "s_1" and so on by position. An entry with
			// datetime_manipulation becomes a date-time filter. The filters and the form id are
			// set only when an evouala_filters list exists.
			if(hasFilters) {
				String formId = datasourceJson.getString("original_dynamic_form_id");

				JSONList filtersJson = datasourceJson.getList("evouala_filters");
				
				List<EvoualaFilter> evoualaFilters = null;
				
				if(filtersJson!=null) {
					evoualaFilters = new ArrayList<EvoualaFilter>();
					
					for(int i = 0; i<filtersJson.size(); i++) {
						JSONMap filterJson = filtersJson.getMap(i);
						
						EvoualaFilter filter;
						
						if(filterJson.get("datetime_manipulation")!=null) {
							filter = new DateTimeManipulationEvoualaFilter("s_"+i, filterJson.getString("value"), filterJson.getMap("datetime_manipulation"));
						}else {
							//create normal filter
							filter = new NormalEvoualaFilter("s_"+i, filterJson.getString("value"));
						}

						evoualaFilters.add(filter);
					}
				}
				
				if(evoualaFilters!=null) {
					result.setEvoualaFilters(evoualaFilters);
					result.setEvoualaFormId(formId);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A non-null formId replaces the id the service assigned.
	 */
	private Form buildDetailFormFromEvoualaDatasourceFields(JSONList formFields, JSONList datasourceFields, JSONList tabs, String idFieldId, String formId, boolean isDataApp) {
		Form result = formService.buildFormFromEvoualaDatasourceFields(formFields, datasourceFields, tabs, idFieldId, isDataApp);
	
		if(formId!=null) {
			result.setId(formId);
		}
		
		return result;
	}

	/**
	 * If no field is flagged browsable, the original list itself is returned.
	 */
	private JSONList getBrowsableFields(JSONList formFields) {
		JSONList result = new SimpleJSONList();
		
		boolean hasBrowsableField = false;
		
		for(int i = 0; i<formFields.size(); i++) {
			JSONMap field = formFields.getMap(i);
			
			if(field.getOptBoolean("browsable", false)) {
				hasBrowsableField = true;
				result.add(field);
			}
		}
		
		return (hasBrowsableField?result : formFields);
	}
	
	/**
	 * Compares name with each field's "name" value through `ObjectUtils.areValuesEqual` and stops
	 * at the first match.
	 */
	private boolean containsFieldNamed(String name, JSONList displayedFields) {
		
		boolean result = false;
		
		for(int i = 0; i<displayedFields.size(); i++) {
			JSONMap formField = displayedFields.getMap(i);
			if(ObjectUtils.areValuesEqual(name, formField.get("name"))) {
				result = true;
				break;
			}
				
		}
		
		return result;
	}

}
