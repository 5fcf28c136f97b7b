/*
 * Rewrites a parsed map in place for double-density screens. When an @2x version of the preferred
 * map image exists on disk, the map's image paths are switched to @2x files that exist, and its
 * pixel geometry is doubled: size, projection anchor and dimension, references and areas, content
 * offset, default center and the whole object tree. Styles are converted on every call, whether or
 * not that image check passed. Each private helper skips a null argument, recurses through nested
 * objects and areas, and builds every file name through toAt2x.
 */
package com.zaltavik.ondago.ui.map;

import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapProjection;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiLangAndResValue;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.model.gis.DeadArea;
import com.raldelio.ondagocommon.model.gis.Reference;
import com.raldelio.ondagocommon.model.gis.ReferenceArea;

import java.io.File;

public class HighDPIConverter {

    public static void convertMap(Map map, String sourceLocale) {

        // Only the preferred locale's image is checked. If it passes, geometry is doubled even
        // when another locale or qualifier has no @2x file and keeps its old path.
        if (isHighResMapImageExists(map.getImageFilename(), sourceLocale)) {

            convertMultiValueFilePath(map.getImageFilename());
            convertSize(map.getSize());
            convertMapProjection(map.getProjection());

            // Placed after convertMapProjection so the reset sees the doubled anchor, dimension
            // and references.
            map.resetProjectionImplementation();

            convertPoint(map.getInitialContentOffset());
            convertPoint(map.getDefaultCenter());

            if (map.getObjects() != null) {
                for (MapObject mapObject : map.getObjects()) {
                    convertMapObject(mapObject);
                }
            }
        }

        //no need to check if map high res image exist or not
        if (map.getStyles() != null) {
            for (MapStyle mapStyle : map.getStyles()) {
                convertMapStyle(mapStyle);
            }
        }
    }

    private static boolean isHighResMapImageExists(MultiLangAndResValue<String> imageValues, String preferredLocale) {
        if (imageValues == null)
            return true;

        String mapImagePath = imageValues.get(preferredLocale, "default");

        mapImagePath = toAt2x(mapImagePath);

        File highResMapImage = new File(mapImagePath);

        return highResMapImage.exists();
    }

    private static void convertMapProjection(MapProjection projection) {
        if (projection != null) {
            convertPoint(projection.getMapAnchor());
            convertSize(projection.getMapDimension());

            if (projection.getReferencePoints() != null) {
                for (Reference reference : projection.getReferencePoints()) {
                    convertReference(reference);
                }
            }

            if (projection.getDeadAreas() != null) {
                for (DeadArea deadArea : projection.getDeadAreas()) {
                    convertDeadArea(deadArea);
                }
            }

            if (projection.getRefereanceAreas() != null) {
                for (ReferenceArea referenceArea : projection.getRefereanceAreas()) {
                    convertReferenceArea(referenceArea);
                }
            }
        }
    }

    /**
     * Shape points are iterated without a null check, so a non-null dead area must carry a point
     * list.
     */
    private static void convertDeadArea(DeadArea deadArea) {
        if (deadArea != null) {
            for (Point p : deadArea.getShapePoints()) {
                convertPoint(p);
            }
        }
    }

    /**
     * Recurses into nested reference areas; once the area itself is non-null, all three of its
     * lists must be non-null too.
     */
    private static void convertReferenceArea(ReferenceArea referenceArea) {
        if (referenceArea != null) {

            for (Point p : referenceArea.getShapePoints()) {
                convertPoint(p);
            }
            for (Reference r : referenceArea.getReferencePoints()) {
                convertReference(r);
            }
            for (ReferenceArea r : referenceArea.getReferenceAreas()) {
                convertReferenceArea(r);
            }
        }
    }

    private static void convertReference(Reference reference) {
        if (reference != null) {
            convertPoint(reference.point);
        }
    }

    private static void convertMultiValueFilePath(MultiLangAndResValue<String> infos) {
        if (infos != null) {
            for (String locale : infos.localeSet()) {

                MultiValue<String> value = infos.getValuesForLocale(locale);

                for (String qualifier : value.keySet()) {

                    String newPath = toAt2x(value.get(qualifier));

                    File newFile = new File(newPath);

                    if (newFile.exists()) {
                        infos.set(locale, qualifier, newPath);
                    }
                }
            }
        }
    }

    private static void convertPoint(Point point) {
        if (point != null) {
            point.x *= 2.0;
            point.y *= 2.0;
        }
    }

    private static void convertSize(Size size) {
        if (size != null) {
            size.width *= 2.0f;
            size.height *= 2.0f;
        }
    }

    /**
     * Every non-null object in the tree is flagged high-res after its children are converted.
     */
    private static void convertMapObject(MapObject o) {
        if (o != null) {
            convertPoint(o.getOrigin());
            convertSize(o.getSize());

            if (o.getChildren() != null) {
                for (MapObject c : o.getChildren()) {
                    convertMapObject(c);
                }
            }

            o.setHighRes(true);
        }
    }

    private static void convertMapStyle(MapStyle mapStyle) {
        if (mapStyle != null) {
            // Unlike the map image, style image names switch to @2x without checking that the file
            // exists.
            mapStyle.setImageFileName(toAt2x(mapStyle.getImageFileName()));
            mapStyle.setSelectedImageFileName(toAt2x(mapStyle.getSelectedImageFileName()));

            //double strokeWidth
            mapStyle.setStrokeWidth(2 * mapStyle.getStrokeWidth());

            convertPoint(mapStyle.getOriginOffset());
            convertSize(mapStyle.getSize());
        }
    }

    private static String toAt2x(String file) {
        return (file != null) ? file.substring(0, file.lastIndexOf(".")) + "@2x" + file.substring(file.lastIndexOf(".")) : null;
    }

}
