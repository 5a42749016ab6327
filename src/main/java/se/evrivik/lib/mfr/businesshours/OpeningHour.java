/*
 * Represents one business-hours entry parsed from server JSON: its days, a from and to time,
 * closed and temporary flags, and the category it belongs to. The category name lets the category
 * filter select entries. describe turns the times into display text and wraps it in a closed
 * message when needed. A single list factory, created on first use, builds these entries from a
 * response.
 */
package se.evrivik.lib.mfr.businesshours;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.net.Identifiable;
import se.evrivik.lib.common.json.JsonDataFactory;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.category.Categorized;

public class OpeningHour
  implements Identifiable<OpeningHour>, Categorized
{
    /**
     * Parses server times such as "08:30:00". The other two formats are for display: hourFormat
     * prints only the hour, for example "8".
     */
    private static final SimpleDateFormat   timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static final SimpleDateFormat   shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private static final SimpleDateFormat   hourFormat = new SimpleDateFormat("H", Locale.US);
    /**
     * Created on first call to getLoader and shared after that.
     */
    private static JsonDataFactory<OpeningHour>     loader;

    private Date    from;
    private Date    to;
    private boolean closed;
    private String id;
    private boolean temporary;
    private String  name;
    private String  label;
    private String  days;

    /**
     * Expects an "Openinghour" object and a "Category" object, and getJSONObject throws
     * JSONException if either is missing. The closed and temporary fields are integers, and any
     * nonzero value means true. A time that fails to parse is only logged, and that field stays
     * null.
     */
    public OpeningHour(JSONObject json)
      throws JSONException
    {
        JSONObject  jobj;
        String    ftext;
        String    ttext;

        jobj = json.getJSONObject("Openinghour");

        setId(JsonUtils.getStringOrNull(jobj, "id"));
        setDays(JsonUtils.getStringOrNull(jobj, "days"));
        setClosed(jobj.getInt("closed") != 0 );
        ftext = JsonUtils.getStringOrNull(jobj, "from");
        ttext = JsonUtils.getStringOrNull(jobj, "to");

        if (ftext != null)
        {
            try
            {
                setFrom(timeFormat.parse(ftext));
            }
            catch (ParseException ex)
            {
                ex.printStackTrace();
            }
        }

        if (ttext != null)
        {
            try
            {
                setTo(timeFormat.parse(ttext));
            }
            catch (ParseException ex)
            {
                ex.printStackTrace();
            }
        }

        setTemporary(jobj.getInt("temporary") != 0);
        jobj = json.getJSONObject("Category");

        if (jobj != null)
        {
            setName(JsonUtils.getStringOrNull(jobj, "name"));
            setLabel(JsonUtils.getStringOrNull(jobj, "label"));
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getDays()
    {
        return days;
    }

    public Date getTo()
    {
        return to;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public boolean isTemporary()
    {
        return temporary;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getCategoryName()
    {
        return name;
    }

    public void setTo(Date to)
    {
        this.to = to;
    }

    public Date getFrom()
    {
        return from;
    }

    public void setDays(String days)
    {
        this.days = days;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setTemporary(boolean temporary)
    {
        this.temporary = temporary;
    }

    /**
     * Creates the factory with the list key "openinghours" on first call and returns that same
     * instance afterwards.
     */
    public static JsonDataFactory<OpeningHour> getLoader()
    {
        if (loader == null)
        {
            loader = new OpeningHourLoader("openinghours");
        }

        return loader;
    }

    public void setFrom(Date from)
    {
        this.from = from;
    }

    public void setClosed(boolean closed)
    {
        this.closed = closed;
    }

    /**
     * When closed, the range text is placed inside the closed format string. If a time is missing,
     * the range is "", so the result is the closed message with an empty range.
     */
    public String describe(Context context)
    {
        String result;

        result = formatRange(context, from, to);

        if (isClosed())
        {
            result = context.getString(R.string.business_hours_closed_fmt, result);
        }

        return result;
    }

    /**
     * Returns "" if either time is null. Otherwise the minutes of both times pick the format:
     * 08:00 to 17:00 gives "8" and "17", and 08:30 to 17:00 gives "08:30" and "17:00" for the time
     * format string.
     */
    private String   formatRange(Context context, Date f, Date t)
    {
        SimpleDateFormat  tf;
        Calendar  c;
        int       fm;
        int       tm;
        String    result;

        if (f == null || t == null)
        {
            result = "";
        }
        else
        {
            c = Calendar.getInstance();
            c.setTime(f);
            fm = c.get(Calendar.MINUTE);
            c.setTime(t);
            tm = c.get(Calendar.MINUTE);

            // Whole hours are shown without minutes
            if (fm == 0 && tm == 0)
            {
                tf = hourFormat;
            }
            else
            {
                tf = shortTimeFormat;
            }

            result = context.getString(R.string.business_hours_time_fmt, tf.format(f), tf.format(t));
        }

        return result;
    }

    /**
     * Copies id, category name, days, times and both flags from another entry through its getters.
     */
    @Override
    public void copyFrom(OpeningHour oh)
    {
        setId(oh.getId());
        setName(oh.getCategoryName());
        setDays(oh.getDays());
        setFrom(oh.getFrom());
        setTo(oh.getTo());
        setClosed(oh.isClosed());
        setTemporary(oh.isTemporary());
    }
}
