/*
 * Holds a string preference with a default and an input type, and builds a row with a label and an
 * edit field. TextSettingView copies the label, the input type and the text when it is
 * constructed. Each edit stores the field's text and notifies the listener, and tapping anywhere
 * on the row focuses the field and shows the keyboard. The caller passes getText to setValue
 * before calling saveTo.
 */
package se.evrivik.lib.mfr.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.PrefixedPreferences;

public class TextSetting extends Setting
{
    private final int inputType;

    private final int labelRes;

    private final String defaultValue;

    private String value;

    public TextSetting( final String key, final String defaultValue, final int labelRes,
                        final int inputType )
    {
        super( key );
        this.defaultValue = defaultValue;
        this.labelRes = labelRes;
        this.inputType = inputType;
        value = defaultValue;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( final String value )
    {
        this.value = value;
    }

    @Override
    public void loadFrom( final PrefixedPreferences store )
    {
        // When the key is absent, the default is used.
        value = store.getString( getKey(), defaultValue );
    }

    @Override
    public void saveTo( final PrefixedPreferences store )
    {
        store.putString( getKey(), value );
    }

    public TextSettingView createView( final LayoutInflater inflater, final ViewGroup parent )
    {
        TextSettingView view = new TextSettingView( this );
        view.bind( inflater, parent );
        return view;
    }

    public static class TextSettingView extends SettingView
            implements TextWatcher, View.OnClickListener
    {
        private final int inputType;

        private final int labelRes;

        private EditText editText;

        private String text;

        public TextSettingView( final TextSetting setting )
        {
            labelRes = setting.labelRes;
            inputType = setting.inputType;
            text = setting.value;
        }

        public boolean isEmpty()
        {
            // Both null and an empty string count as empty.
            return TextUtils.isEmpty( text );
        }

        public String getText()
        {
            return text;
        }

        public void setText( final String text )
        {
            this.text = text;
            refreshText();
        }

        protected void refreshText()
        {
            if( editText != null )
            {
                // Once bound, setting the field's text fires afterTextChanged, so setText and
                // restoreState also notify the listener and take the text back from the field.
                editText.setText( text );
            }
        }

        @Override
        public void onClick( final View v )
        {
            // editText and this click listener are both set up in bind, so the field exists
            // whenever a click arrives.
            editText.requestFocus();
            InputMethodManager imm = ( InputMethodManager ) v
                    .getContext()
                    .getSystemService( Context.INPUT_METHOD_SERVICE );
            // SHOW_FORCED asks the input method to stay open until it is closed explicitly.
            imm.showSoftInput( editText, InputMethodManager.SHOW_FORCED );
        }

        @Override
        public void beforeTextChanged( final CharSequence s, final int start, final int count,
                                       final int after )
        {
        }

        @Override
        public void onTextChanged( final CharSequence s, final int start, final int before,
                                   final int count )
        {
        }

        @Override
        public void afterTextChanged( final Editable s )
        {
            // The field's content becomes the view's text on every change, so getText follows each
            // keystroke immediately.
            text = s.toString();
            notifyChanged();
        }

        public void saveState( final Bundle outState, final String key )
        {
            outState.putString( key, text );
        }

        @Override
        public void bind( final LayoutInflater inflater, final ViewGroup parent )
        {
            View view = inflateInto( inflater, R.layout.setting_text, parent );
            // The click listener sits on the whole row, so tapping the label also focuses the
            // field.
            view.setOnClickListener( this );
            TextView label = view.findViewById( MfrViewIds.setting_text_label );
            label.setText( labelRes );
            editText = view.findViewById( MfrViewIds.setting_text_value );
            editText.setInputType( inputType );
            editText.addTextChangedListener( this );
            // This runs after the watcher is added, so the initial setText already calls
            // afterTextChanged and notifies a listener if one is set.
            refreshText();
        }

        public void restoreState( final Bundle savedState, final String key )
        {
            if( savedState.containsKey( key ) )
            {
                setText( savedState.getString( key ) );
            }
        }
    }
}
