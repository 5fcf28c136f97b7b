/*
 * A filter whose value is a date shifted or set by a manipulation map, rendered as yyyy-MM-dd
 * HH:mm:ss. The text constructor parses the start date, and each call to getValue hands that date
 * to DateTimeManipulationFilterProcessor. A missing or unparseable start date makes the processor
 * start from the current time.
 */
package com.raldelio.ondagocommon.service.evouala.filter;

import com.raldelio.ondagocommon.json.JSONMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeManipulationEvoualaFilter extends EvoualaFilter
{
    /**
     * Order matters here. SimpleDateFormat.parse reads from the start of the text and ignores the
     * rest, so the date-only pattern would accept a full timestamp and drop its time.
     */
    private static String[] SUPPORTED_DATE_FORMATS  = {
                                                                                    "yyyy-MM-dd HH:mm:ss",
                                                                                    "yyyy-MM-dd",
                                                                            };

    /**
     * Not final because the text constructor assigns it after delegating to the Date constructor.
     */
    private Date originalDate;
    private final JSONMap manipulation;

    public DateTimeManipulationEvoualaFilter(String id, JSONMap manipulation)
    {
        this(id, (Date) null, manipulation);
    }

    public DateTimeManipulationEvoualaFilter(String id, String originalDate, JSONMap manipulation)
    {
        this(id, (Date) null, manipulation);

        if (originalDate != null)
        {
            for (String dateFormat : SUPPORTED_DATE_FORMATS)
            {
                SimpleDateFormat f  = new SimpleDateFormat(dateFormat);

                try
                {
                    if ((this.originalDate = f.parse(originalDate)) != null)
                        break;
                }
                catch (ParseException e)
                {
                    // Date couldn't be parsed. We'll try the next one.
                }
            }
        }
    }

    public DateTimeManipulationEvoualaFilter(String id, Date originalDate, JSONMap manipulation)
    {
        super(id);
        this.originalDate   = originalDate;
        this.manipulation   = manipulation;
    }

    @Override
    public String getValue()
    {
        DateTimeManipulationFilterProcessor processor   = new DateTimeManipulationFilterProcessor();

        Date    value   =   processor.process(this.originalDate, this.manipulation);

        if (value != null)
        {
            // Formats in the default time zone, the same zone that the processor's Calendar uses.
            SimpleDateFormat    f   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            return  f.format(value);
        }
        else
        {
            return null;
        }
    }
}
