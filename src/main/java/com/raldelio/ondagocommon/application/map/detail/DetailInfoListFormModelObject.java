/*
 * Presents a list of DetailInfo entries as a read-only form model, so form code can read each
 * field by entry id. get and hasField share one linear search that stops at the first entry whose
 * id matches, while set always throws.
 */
package com.raldelio.ondagocommon.application.map.detail;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;
import com.raldelio.tundra.utils.ObjectUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class DetailInfoListFormModelObject extends ObservableObjectImpl implements FormModelObject
{
    private final List<DetailInfo> detailInfos;

    public DetailInfoListFormModelObject(List<DetailInfo> detailInfos)
    {
        this.detailInfos = detailInfos;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String fieldId)
    {
        DetailInfo info = findDetailInfo(fieldId);

        if (info != null)
            return (T) info.getValue();
        else
            return null;
    }

    @Override
    public <T> void set(String fieldId, T value)
    {
        throw new UnsupportedOperationException("DetailInfo is currently implemented as a read only object.");
    }

    @Override
    public boolean hasField(String fieldId)
    {
        return findDetailInfo(fieldId) != null;
    }

    /**
     * Returns null for a null list or when no id matches, so get returns null and hasField returns
     * false; with duplicate ids only the first entry is reachable.
     */
    private DetailInfo findDetailInfo(String fieldId)
    {
        DetailInfo foundDetailInfo = null;

        if (detailInfos != null)
        {
            for (DetailInfo info : detailInfos)
            {
                if (ObjectUtils.areValuesEqual(fieldId, info.getId()))
                {
                    foundDetailInfo = info;
                    break;
                }
            }
        }

        return foundDetailInfo;
    }

    @Override
    public List<SimpleDateFormat> getDateFormats()
    {
        // No date formats are supplied, and callers get null rather than an empty list.
        return null;
    }
}
