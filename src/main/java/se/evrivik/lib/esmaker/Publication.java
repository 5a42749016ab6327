package se.evrivik.lib.esmaker;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.json.JsonDataFactory;

/**
 * Represents a survey publication that can be chosen by the user.
 */
public class Publication implements Comparable<Publication>
{
    /**
     * Shared parser for "StartDate". Values carry no offset, so they are read in timeZone, not the
     * device zone. Locale.US keeps the parsing independent of the device locale.
     */
    private static final SimpleDateFormat dateFormat;
    private static final TimeZone         timeZone = TimeZone.getTimeZone("Europe/Stockholm");
    private static       JsonDataFactory<Publication> parserFactory;

    private String publicationId;
    private String tagId;
    private String name;
    private String description;
    private Date   startDate;

    /**
     * This block must stay below the timeZone declaration. Otherwise createDateFormat would run
     * while timeZone is still null.
     */
    static
    {
        dateFormat = createDateFormat();
    }


    private static SimpleDateFormat createDateFormat()
    {
        SimpleDateFormat result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        result.setTimeZone(timeZone);
        return result;
    }


    /**
     * Creates a new instance. The attributes must be assigned with the matching setter methods.
     */
    public Publication()
    {
    }


    public String getName()
    {
        return name;
    }


    /**
     * Sets the name
     *
     * @param name the name
     */
    public void setName(String name)
    {
        this.name = name;
    }


    /**
     * Gets the id
     *
     * @return the id
     */
    public String getId()
    {
        return publicationId;
    }


    /**
     * Sets the id
     *
     * @param id the id
     */
    public void setId(String id)
    {
        this.publicationId = id;
    }


    public String getTagId()
    {
        return tagId;
    }


    public void setTagId(String tagId)
    {
        this.tagId = tagId;
    }


    /**
     * Gets the description of the survey.
     *
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }


    /**
     * Sets the description.
     *
     * @param description the description.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }


    /**
     * Returns the status of this publication.
     *
     * @param activity the activity scope
     *
     * @return the status
     */
    public SurveyResponse getStatus(Context activity)
    {
        return SurveyResponse.forSurvey(activity, getId());
    }


    /**
     * Binds the fields to the specified view/layout.
     * <ul>
     * <li> Updates the status indicator
     * <li> Sets the title, description and published date
     * </ul>
     * Views that are missing from the layout are skipped.
     *
     * @param view     the view
     * @param activity the activity scope
     */
    public void bindView(View view, Context activity)
    {
        View statusView = view.findViewById(R.id.status);
        if (statusView != null)
        {
            SurveyResponse status = getStatus(activity);
            if (status.isSubmitted())
            {
                // The background levels are 0 for initial, 1 for started and 2 for submitted. The
                // status view must have a background whose drawing depends on its level.
                statusView.getBackground().setLevel(2);
                statusView.setContentDescription(
                        activity.getString(R.string.content_desc_esmaker_status_submitted));
            }
            else if (status.isStarted())
            {
                statusView.getBackground().setLevel(1);
                statusView.setContentDescription(
                        activity.getString(R.string.content_desc_esmaker_status_started));
            }
            else
            {
                statusView.getBackground().setLevel(0);
                statusView.setContentDescription(
                        activity.getString(R.string.content_desc_esmaker_status_initial));
            }
        }
        TextView titleView = (TextView) view.findViewById(R.id.title);
        if (titleView != null)
        {
            titleView.setText(getName());
        }
        TextView descView = (TextView) view.findViewById(R.id.description);
        if (descView != null)
        {
            descView.setText(getDescription());
        }
        TextView publishedDate = (TextView) view.findViewById(R.id.published_date);
        if (publishedDate != null)
        {
            publishedDate.setText(formatDate(activity, getStartDate()));
        }
    }


    /**
     * Gives an empty string for a null date. Otherwise it uses the device's short date format
     * followed by one space.
     */
    private String formatDate(Context activity, Date date)
    {
        StringBuilder sb = new StringBuilder();
        if (date != null)
        {

            java.text.DateFormat df = DateFormat.getDateFormat(activity);
            sb.append(df.format(date)).append(" ");
        }
        return sb.toString();
    }


    public Date getStartDate()
    {
        return startDate;
    }


    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }


    /**
     * Orders by start date with the newest first (d2 is compared to d), then by name ascending.
     * Items without a start date sort after dated ones, and null names after named ones.
     */
    @Override
    public int compareTo(Publication another)
    {
        Date d = getStartDate();
        Date d2 = another.getStartDate();
        if (d != null)
        {
            if (d2 != null)
            {
                int compare = d2.compareTo(d);
                if (compare != 0)
                {
                    return compare;
                }

                String n = getName();
                String n2 = another.getName();
                if (n != null)
                {
                    if (n2 != null)
                    {
                        return n.compareTo(n2);
                    }
                    else
                    {
                        return -1;
                    }
                }
                else
                {
                    return 1;
                }
            }
            else
            {
                return -1;
            }
        }
        else
        {
            return 1;
        }
    }


    /**
     * Created lazily on first use and then reused.
     */
    public static JsonDataFactory<Publication> getParser()
    {
        if (parserFactory == null)
        {
            parserFactory = new PublicationParser();
        }
        return parserFactory;
    }


    /**
     * Parses the JSON data.
     *
     * @param jsonObject the JSON data
     *
     * @throws JSONException is thrown if the JSON data is not in the expected format
     */
    public Publication(JSONObject jsonObject) throws JSONException
    {
        // A missing key leaves the matching field null.
        setId(JsonUtils.getStringOrNull(jsonObject, "Id"));
        setTagId(JsonUtils.getStringOrNull(jsonObject, "PublicationTagId"));
        setName(JsonUtils.getStringOrNull(jsonObject, "Name"));
        String startDateStr = JsonUtils.getStringOrNull(jsonObject, "StartDate");
        if (startDateStr != null)
        {
            try
            {
                // An unparseable StartDate is ignored. startDate stays null, so the item sorts
                // after dated ones.
                setStartDate(dateFormat.parse(startDateStr));
            }
            catch (ParseException ignore)
            {

            }
        }
        // The description sits in the nested "Survey" object. If that object is missing,
        // description stays null.
        JSONObject qnr = jsonObject.optJSONObject("Survey");
        if (qnr != null)
        {
            setDescription(JsonUtils.getStringOrNull(qnr, "Description"));
        }
    }
}
