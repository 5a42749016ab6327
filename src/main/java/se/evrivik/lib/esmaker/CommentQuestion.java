/*
 * Models a question that only displays text. It reads its title from "Name" and its body from
 * "Comment", opens a CommentFragment, and passes validation every time. bindView loads each text
 * into a WebView as a small HTML page colored from app color resources. It hides the description
 * when there is no comment and makes both WebView backgrounds transparent.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;

@SuppressWarnings("WeakerAccess")
public class CommentQuestion extends se.evrivik.lib.esmaker.Question
{
    public CommentQuestion(JSONObject jsonObject)
            throws JSONException
    {
        super(jsonObject);
        setName(JsonUtils.getStringOrNull(jsonObject, "Name"));
        setComment(JsonUtils.getStringOrNull(jsonObject, "Comment"));
    }

    /**
     * Masks off the alpha byte and prints the remaining 24 bits as six uppercase hex digits, so
     * 0xFF336699 becomes "#336699". Locale.US keeps the digits in ASCII.
     */
    private String toHexColor(int pi_color)
    {
        return String.format(Locale.US, "#%06X", (0xFFFFFF & pi_color));
    }

    @Override
    public se.evrivik.lib.esmaker.QuestionFragment createFragment(Bundle savedInstanceState)
    {
        return new CommentFragment();
    }

    @Override
    public QuestionType getType()
    {
        return QuestionType.Comment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void bindView(View view, Context context, Survey _publication)
    {
        WebView questionView = view.findViewById(IdResources.title);

        if (questionView != null) {
            // Only the title goes through fillPlaceholder with the survey; the comment below is
            // shown exactly as stored.
            String text = fillPlaceholder(getName(), context, _publication);

            // With a null base URL and a null history URL, the built HTML string is loaded
            // directly as UTF-8 text/html.
            questionView.loadDataWithBaseURL(null,
                                             buildHtml(text, context.getResources().getColor(R.color.esmaker_question_title_text)),
                                             "text/html",
                                             "UTF-8",
                                             null);
            questionView.setBackgroundColor(Color.TRANSPARENT);
        }

        WebView descriptionView = view.findViewById(IdResources.description);

        if (descriptionView != null) {
            String s_text = getComment();

            // A null or empty comment sets the view to GONE, so it takes no layout space. The
            // other branch sets VISIBLE again, which undoes an earlier GONE on the same view.
            if( TextUtils.isEmpty(s_text)) {
                descriptionView.setVisibility(View.GONE);
            }
            else {
                descriptionView.loadDataWithBaseURL(null, buildHtml(s_text, context.getResources().getColor(R.color.esmaker_question_description_text)),
                                                    "text/html", "UTF-8", null);
                descriptionView.setBackgroundColor(Color.TRANSPARENT);
                descriptionView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inserts the text into the body as is, so any markup in it is rendered. The stylesheet's
     * universal selector gives every element the given color.
     */
    private String buildHtml(String questionText, int color)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("<html>").append("<head>").append("<style type=\"text/css\">").append("*{").append("color:").append(
                toHexColor(color)).append(";").append("}").append("</style>").append("</head>").append("<body>").append(
                questionText).append("</body>").append("</html>");
        return builder.toString();
    }

    /**
     * Nothing is answered for this type, so there is never a message to add.
     */
    @Override public boolean validate(Context context, String rs_answer, List<String> rx_messages)
    {
        return true;
    }
}
