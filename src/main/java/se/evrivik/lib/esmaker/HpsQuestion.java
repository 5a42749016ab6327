/*
 * A one-choice question with HPS settings. The optional "HpsSetting" object supplies the two flag
 * texts and whether scale labels are shown, and createFragment opens an HpsFragment to display
 * them.
 */
package se.evrivik.lib.esmaker;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;

@SuppressWarnings("WeakerAccess")
public class HpsQuestion extends OneChoiceQuestion
{
    private String  leftFlag;
    private String  rightFlag;
    private boolean showScale;

    public HpsQuestion(JSONObject jsonObject) throws JSONException
    {
        super(jsonObject);
        // Without this object both flags stay null and showScale stays false. HpsFragment then
        // leaves the flag views as laid out and gives ordinary options no label.
        JSONObject hpsSettings = jsonObject.optJSONObject("HpsSetting");

        if (hpsSettings != null) {
            setLeftFlag(JsonUtils.getStringOrNull(hpsSettings, "LeftFlag"));
            setRightFlag(JsonUtils.getStringOrNull(hpsSettings, "RightFlag"));
            // ShowScale defaults to false when the key is missing.
            setShowScale(hpsSettings.optBoolean("ShowScale", false));
        }
    }

    @Override
    public se.evrivik.lib.esmaker.QuestionFragment createFragment(Bundle savedInstanceState)
    {
        return new HpsFragment();
    }

    public void setShowScale(boolean b)
    {
        showScale = b;
    }

    @Override
    public QuestionType getType()
    {
        return QuestionType.HPS;
    }

    public void setRightFlag(String s)
    {
        rightFlag = s;
    }

    public String getLeftFlag()
    {
        return leftFlag;
    }

    public String getRightFlag()
    {
        return rightFlag;
    }

    public boolean isShowScale()
    {
        return showScale;
    }

    public void setLeftFlag(String s)
    {
        leftFlag = s;
    }
}
