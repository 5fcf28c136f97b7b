/*
 * Turns SVG-style path data strings into lists of BezierPathCommand, or turns an encoded polyline
 * into move and line commands, and then works on those lists in place. The command types are 0
 * move, 1 line, 2 quadratic, 3 cubic and 4 close. createPathFromString first calls splitPathString
 * to get a flat token array, then walks it with one index that each command moves past its own
 * arguments. The other helpers change the Point objects held by the commands: they scale them by a
 * viewport size or shift them by an offset. They also measure a bounding box from the end points
 * alone and evaluate points on linear, quadratic and cubic curves at a parameter t.
 */
package com.raldelio.ondagocommon.datasource.converter.svg;

import com.raldelio.ondagocommon.model.BezierPathCommand;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.osrm.EncodedPolyline;
import com.raldelio.ondagocommon.platform.NumberFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods and no fields, so calls share no state.
 */
public class BezierPathUtils {

    private static String[] splitPathString(String pathString){
        // Removing leading whitespace lets a letter at the very start take the start == 0 branch,
        // so no empty token comes first.
        pathString = pathString.replaceAll("^[\\s]+", "");
        // A comma is not in this pattern, so commas in the input are copied along with the text
        // between matches.
        Pattern pattern = Pattern.compile( "[\\s]+|\\-|[MmLlCcQqZzAaSsHhVvTt]");
        StringBuffer sb = new StringBuffer();
        Matcher matcher = pattern.matcher(pathString);
        int currentPos = 0;

        while(matcher.find()){
            String match = matcher.group(0);
            // Copies the text between two matches, such as the digits and decimal point of a
            // number.
            if(currentPos != matcher.start()){
                sb.append(pathString.substring(currentPos, matcher.start()));
            }
            currentPos = matcher.end();
            // Whitespace becomes a single comma. Example: "M10 20L-5,3" becomes "M,10,20,L,,-5,3"
            // and then splits into M, 10, 20, L, -5, 3.
            if(match.matches("[\\s]+") || match.equals(",")){
                sb.append(",");
            }
            else if(match.equals("-")){
                //if we exponent negative number, we keep it as one thing
                if(pathString.charAt(matcher.start() -1) == 'E' ||
                        pathString.charAt(matcher.start() -1) == 'e'){
                    // A minus sign right after an exponent letter stays inside its number, so
                    // "1e-5" stays one token.
                    sb.append(pathString.substring(matcher.start(), matcher.end()));
                }
                else{
                    // Any other minus sign starts a new number, so "10-5" splits into 10 and -5.
                    sb.append(",").append(match);
                }
            }
            else{
                if(matcher.start() == 0){
                    sb.append(match).append(",");
                }
                else{
                   sb.append(",").append(match).append(",");
                }
            }
        }
        if(currentPos < pathString.length()){
            sb.append(pathString.subSequence(currentPos, pathString.length()));
        }
        pathString = sb.toString();
        // Adjacent separators produce runs of commas, such as ",L," followed by ",-". Collapsing
        // the runs keeps empty tokens out of the middle of the array.
        pathString = pathString.replaceAll(",{2,}", ",");
        // String.split drops trailing empty strings. The caller skips any empty token that is
        // left.
        return pathString.split(",");
    }

    /**
     * Each decoded location becomes a Point with longitude as x and latitude as y. An empty route
     * gives an empty list.
     */
    public static List<BezierPathCommand> createPathFromEncodedPolyline(String encodedPolyline) {
        List<BezierPathCommand> pathCommands = new ArrayList<>();

        EncodedPolyline polyline = new EncodedPolyline(encodedPolyline);
        List<Location> route = polyline.decodePath();

        // convert to path command: first point moves, the rest are lines
        for(Location location: route){
            int commandType = 0;
            // Only the first location, added while the list is still empty, becomes a move (type
            // 0). Every later location becomes a line (type 1).
            if(pathCommands.size() != 0){
                commandType = 1;
            }
            pathCommands.add(new BezierPathCommand(commandType, new Point(location.getLongitude(), location.getLatitude())));
        }

       return pathCommands;
    }

    // command types: 0 move, 1 line, 2 quadratic curve, 3 cubic curve, 4 close
    public static List<BezierPathCommand> createPathFromString(String pathString, NumberFactory numberFactory) {
        // x and y hold the current point, mx and my the start of the subpath for Z, and x2 and y2
        // the last curve control point. x2 and y2 are NaN when the previous command was not a
        // curve. Each case reads its numbers at j+1 onward and then advances j past them.
        String[] parts = splitPathString(pathString);

        List<BezierPathCommand> pathCommands = new ArrayList<>();
        double x = 0, y = 0;
        double mx = 0, my = 0;
        double x2 = Double.NaN;
        double y2 = Double.NaN;

        for(int j=0; j < parts.length; j++){
            String letter = parts[j];
            // Skips an empty token, such as one left at the front by the split.
            if(letter.length() == 0) continue;
            switch(letter.charAt(0)){
                case 'M':
                    // An absolute M sets the point to zero and falls through into m, which adds
                    // the numbers. From (5,5), "M 1 2" gives (1,2), while "m 1 2" gives (6,7).
                    x = 0;
                    y = 0;
                case 'm':
                    x += numberFactory.doubleFromString((parts[j+1]));
                    y += numberFactory.doubleFromString((parts[j+2]));

                    // get m position
                    mx = x;
                    // Keeps the start of the subpath so that Z can return to it.
                    my = y;

                    pathCommands.add( new BezierPathCommand(0, new Point(x, y)) );

                    // update previous control point
                    x2 = Double.NaN;
                    y2 = Double.NaN;

                    // Moves past the two numbers just read.
                    j += 2;
                    break;
                case 'z':
                case 'Z':
                    pathCommands.add( new BezierPathCommand(4) );
                    // Close carries no point, but the current point goes back to the subpath
                    // start. After "M10,10 L20,10 Z" the current point is (10,10).
                    x = mx;
                    y = my;

                    // update previous control point
                    x2 = Double.NaN;
                    y2 = Double.NaN;
                    break;
                case 'l':
                case 'L':
                    // relative coordinates are offset by the current point
                    double offsetXl = letter.charAt(0) == 'l' ? x : 0;
                    double offsetYl = letter.charAt(0) == 'l' ? y : 0;
                    // skip lines that do not move
                    double xl = offsetXl + numberFactory.doubleFromString((parts[j+1]));
                    double yl = offsetYl + numberFactory.doubleFromString((parts[j+2]));
                    // A line that ends where it starts adds no command, but the control point is
                    // still cleared and j still advances.
                    if(x != xl || y != yl){
                        x = xl;
                        y = yl;
                        pathCommands.add( new BezierPathCommand(1, new Point(x, y)) );
                    }

                    // update previous control point
                    x2 = Double.NaN;
                    y2 = Double.NaN;

                    j += 2;
                    break;
                case 'h':
                case 'H':
                    // Same offset rule on x only. From x = 3, "h 4" gives 7 and "H 4" gives 4.
                    double xh = (letter.charAt(0) == 'h' ? x : 0) + numberFactory.doubleFromString((parts[j+1]));
                    if( x != xh ){
                        x = xh;
                        pathCommands.add( new BezierPathCommand(1, new Point(x, y)) );

                    }

                    // update previous control point
                    x2 = Double.NaN;
                    y2 = Double.NaN;

                    j += 1;
                    break;
                case 'v':
                case 'V':
                    // Same offset rule on y only. y stays and x is unchanged.
                    double yv = (letter.charAt(0) == 'v' ? y : 0) + numberFactory.doubleFromString((parts[j+1]));
                    if(y != yv){
                        y = yv;
                        pathCommands.add( new BezierPathCommand(1, new Point(x, y)) );
                    }

                    // update previous control point
                    x2 = Double.NaN;
                    y2 = Double.NaN;


                    j += 1;
                    break;
                case 'C': // absolute
                    // An absolute C sets the point to zero and falls through, so the offsets added
                    // below have no effect. x and y are then overwritten by the end point.
                    x = 0;
                    y = 0;
                case 'c': // relative
                    // cx1, cy1, cx2, cy2
                    double cx1 = numberFactory.doubleFromString((parts[j+1]));
                    double cy1 = numberFactory.doubleFromString((parts[j+2]));
                    double cx2 = numberFactory.doubleFromString((parts[j+3]));
                    double cy2 = numberFactory.doubleFromString((parts[j+4]));

                    // x and y
                    double cx = numberFactory.doubleFromString((parts[j+5]));
                    double cy = numberFactory.doubleFromString((parts[j+6]));

                    // All three points are shifted by the current point. From (10,10), "c 1 1 2 2
                    // 3 3" gives control points (11,11) and (12,12) and ends at (13,13).
                    cx += x;
                    cy += y;
                    cx1 += x;
                    cy1 += y;
                    cx2 += x;
                    cy2 += y;

                    // Keeps the absolute second control point so that a following S or T can
                    // reflect it.
                    x2 = cx2;
                    y2 = cy2;

                    x = cx;
                    y = cy;
                    // The end point is passed first, followed by the two control points.
                    pathCommands.add( new BezierPathCommand(3, new Point(cx, cy), new Point(cx1, cy1), new Point(cx2, cy2)) );

                    j+=6;
                    break;
                case 's':
                case 'S':
                    double offsetXs = letter.charAt(0) == 's' ? x : 0;
                    double offsetYs = letter.charAt(0) == 's' ? y : 0;

                    // cx2, cy2, cx and cy were declared in the c case. The body of a switch is a
                    // single scope, so they can be assigned here.
                    cx2 = numberFactory.doubleFromString((parts[j+1]));
                    cy2 = numberFactory.doubleFromString((parts[j+2]));

                    // x and y
                    cx = numberFactory.doubleFromString((parts[j+3]));
                    cy = numberFactory.doubleFromString((parts[j+4]));

                    cx += offsetXs;
                    cy += offsetYs;
                    cx2 += offsetXs;
                    cy2 += offsetYs;

                    // compare to last point
                    // if last point is not C or S, then x1 = x, y1 = y
                    double lastPointX = x;
                    double lastPointY = y;

                    if(!Double.isNaN(x2) && !Double.isNaN(y2)){
                        // reflect the second points using last point.
                        lastPointX = x - (x2 - x);
                        lastPointY = y - (y2 - y);
                    }

                    x2 = cx2;
                    y2 = cy2;

                    x = cx;
                    y = cy;
                    pathCommands.add( new BezierPathCommand(3, new Point(cx, cy), new Point(lastPointX, lastPointY), new Point(cx2, cy2)) );

                    j += 4;
                    break;
                case 'Q':
                    // An absolute Q sets the point to zero and falls through to q, just as C does.
                    x = 0;
                    y = 0;
                case 'q':
                    // cx2, cy2
                    cx2 = numberFactory.doubleFromString((parts[j+1]));
                    cy2 = numberFactory.doubleFromString((parts[j+2]));
                    // x and y
                    cx = numberFactory.doubleFromString((parts[j+3]));
                    cy = numberFactory.doubleFromString((parts[j+4]));

                    cx += x;
                    cy += y;
                    cx2 += x;
                    cy2 += y;

                    // Keeps the control point so that a following T or S can reflect it.
                    x2 = cx2;
                    y2 = cy2;

                    x = cx;
                    y = cy;
                    // The end point is passed first, then the single control point.
                    pathCommands.add( new BezierPathCommand(2, new Point(cx, cy), new Point(cx2, cy2)) );

                    j+=4;
                    break;
                case 't':
                case 'T':
                    double offsetXt = letter.charAt(0) == 't' ? x : 0;
                    double offsetYt = letter.charAt(0) == 't' ? y : 0;

                    double cx_t = numberFactory.doubleFromString((parts[j+1])) + offsetXt;
                    double cy_t = numberFactory.doubleFromString((parts[j+2])) + offsetYt;

                    // check last control point
                    lastPointX = x;
                    lastPointY = y;

                    if(!Double.isNaN(x2) && !Double.isNaN(y2)){
                        // reflect the second points using last point.
                        lastPointX = x - (x2 - x);
                        lastPointY = y - (y2 - y);
                    }

                    // Storing the reflected point lets a chain of T commands keep reflecting from
                    // one to the next.
                    x2 = lastPointX;
                    y2 = lastPointY;

                    x = cx_t;
                    y = cy_t;

                    pathCommands.add( new BezierPathCommand(2, new Point(cx_t, cy_t), new Point(x2, y2)) );

                    j += 2;
                    break;
                // Any other token is passed over and the loop moves on to the next one. This
                // includes a letter with no case here and a number that the command before it did
                // not read.
                default:
            }
        }
        return pathCommands;
    }

    /**
     * Divides every point of every command in place, so coordinates become fractions of the
     * viewport. A null size leaves all the commands unchanged.
     */
    public static void convertCommandsPointsToRelativePoints(List<BezierPathCommand> pathCommands, Size viewportSize){
        if(viewportSize == null) return;

        // convert all path to relative position
        for(BezierPathCommand bezierPathCommand : pathCommands) {
            convertCommandPointsToRelativePoints(bezierPathCommand, viewportSize);
        }
    }

    public static void convertCommandPointsToRelativePoints(BezierPathCommand bezierPathCommand, Size viewportSize){
        if(viewportSize == null) return;

        if(bezierPathCommand.getPoint() != null){
            // With a 100 by 50 viewport, the point (50,25) becomes (0.5,0.5). The Point objects
            // themselves are changed.
            bezierPathCommand.getPoint().x  = bezierPathCommand.getPoint().x / viewportSize.width;
            bezierPathCommand.getPoint().y  = bezierPathCommand.getPoint().y / viewportSize.height;
        }
        if(bezierPathCommand.getControlPoint1() != null){
            bezierPathCommand.getControlPoint1().x  = bezierPathCommand.getControlPoint1().x / viewportSize.width;
            bezierPathCommand.getControlPoint1().y  = bezierPathCommand.getControlPoint1().y / viewportSize.height;
        }
        if(bezierPathCommand.getControlPoint2() != null){
            bezierPathCommand.getControlPoint2().x  = bezierPathCommand.getControlPoint2().x / viewportSize.width;
            bezierPathCommand.getControlPoint2().y  = bezierPathCommand.getControlPoint2().y / viewportSize.height;
        }
    }

    /**
     * Get top left point with minX and minY
     */
    public static Point getTopLeftCorner(List<BezierPathCommand> commands) {
        // Only the end point of each command is counted, not the control points. Commands whose
        // point is null are skipped.
        if(commands == null) return null;

        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;

        for(BezierPathCommand bezierPathCommand : commands) {
            Point point = bezierPathCommand.getPoint();
            if(point == null) continue;

            minX = Math.min(point.getX(), minX);
            minY = Math.min(point.getY(), minY);
        }
        // If no command has a point, the result is 0 instead of MAX_VALUE. An empty list therefore
        // gives (0,0), while null gives null.
        minX = minX == Double.MAX_VALUE ? 0 : minX;
        minY = minY == Double.MAX_VALUE ? 0 : minY;

        return new Point(minX, minY);
        }

    /**
     * Get bottom right point with maxX and maxY
     */
    public static Point getBottomRightCorner(List<BezierPathCommand> bezierPath) {
        if(bezierPath == null) return null;

        // This uses -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double and
        // would be wrong for negative coordinates.
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        for(BezierPathCommand bezierPathCommand :bezierPath) {
            Point point = bezierPathCommand.getPoint();
            if(point == null) continue;

            maxX = Math.max(point.getX(), maxX);
            maxY = Math.max(point.getY(), maxY);
        }
        maxX = maxX == -Double.MAX_VALUE ? 0 : maxX;
        maxY = maxY == -Double.MAX_VALUE ? 0 : maxY;

        return new Point(maxX, maxY);
    }

    public static Size getSize(List<BezierPathCommand> commands) {
        // commands is not null past this check, so both corner methods below return non-null
        // points.
        if(commands == null) return new Size(0,0);

        Point topLeftCorner = BezierPathUtils.getTopLeftCorner(commands);
        Point bottomRightCorner = BezierPathUtils.getBottomRightCorner(commands);

        // End points at (2,3) and (10,7) give a width of 8 and a height of 4. The values are
        // narrowed to float for Size.
        double width = bottomRightCorner.getX() - topLeftCorner.getX();
        double height = bottomRightCorner.getY() - topLeftCorner.getY();
        return new Size( ((float)width), ((float)height));
    }

    /*
     * Translate all points by a given offset
     *
     */
    public static void translateCommands(List<BezierPathCommand> commands, Point offset){
        // Adds the offset to the end point and both control points of each command in place.
        // Moving by (1,-2) turns (3,3) into (4,1).
        if(commands == null || commands.isEmpty()) return;
        if(offset == null) return;

        for(BezierPathCommand bezierPathCommand: commands){
            Point point = bezierPathCommand.getPoint();
            if(point != null){
                point.setX(point.getX() + offset.getX());
                point.setY(point.getY() + offset.getY());
            }

            Point controlPoint1 = bezierPathCommand.getControlPoint1();
            if(controlPoint1 != null){
                controlPoint1.setX(controlPoint1.getX() + offset.getX());
                controlPoint1.setY(controlPoint1.getY() + offset.getY());
            }

            Point controlPoint2 = bezierPathCommand.getControlPoint2();
            if(controlPoint2 != null){
                controlPoint2.setX(controlPoint2.getX() + offset.getX());
                controlPoint2.setY(controlPoint2.getY() + offset.getY());
            }
        }
    }

    /**
     * A t of 0 gives start and a t of 1 gives end. t is not clamped, so values outside 0 to 1
     * extrapolate along the line.
     */
    public static Point getPointOnLinearBezier(Point start, Point end, double t){
        double x = linearFormula(t, start.x, end.x);
        double y = linearFormula(t, start.y, end.y);
        return new Point(x, y);
    }

    public static Point getPointOnQuadraticBezier(Point start, Point control, Point end, double t){
        double x = quadraticFormula(t, start.x, control.x, end.x);
        double y = quadraticFormula(t, start.y, control.y, end.y);
        return new Point(x, y);
    }

    public static Point getPointOnCubicBezier(Point start, Point control1, Point control2, Point end, double t){
        double x = cubicFormula(t, start.x, control1.x, control2.x, end.x);
        double y = cubicFormula(t, start.y, control1.y, control2.y, end.y);
        return new Point(x, y);
    }

    private static double cubicFormula(double k, double a, double b, double c, double d){
        // These are the cubic Bernstein weights. At k = 0.5 they are 1/8, 3/8, 3/8 and 1/8 for a,
        // b, c and d.
        return Math.pow((1-k),3) * a + 3 * (Math.pow((1-k),2)) * k * b + 3 * (1-k) * Math.pow(k,2) * c +
                Math.pow(k,3) * d;
    }

    private static double linearFormula(double k, double a, double d) {
        return (1-k)*a + k*d;
    }

    private static double quadraticFormula(double k, double a, double b, double c){
        double k1 = (1-k);
        // The two k1*k*b terms together give 2(1-k)k·b. At k = 0.5 the result is 0.25a + 0.5b +
        // 0.25c.
        return k1 * k1 * a + k1 * k * b + k1 * k * b + k * k * c;
    }
}
