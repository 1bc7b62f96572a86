/*
 * An EditText serves as the keyboard dialog's input field and catches Back before the input method
 * sees it. It hands Back to the InputKeyboardRunnable stored in its public field, which must be
 * assigned before any Back key arrives.
 */
package com.jalrinor.openfilehelperlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class CustomEditText extends EditText
{
    /**
     * InputKeyboardRunnable assigns this when it builds the dialog; it is null until then.
     */
    public InputKeyboardRunnable inputKeyboardRunnable;

    public CustomEditText(Context context)
    {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attribs)
    {
        super(context, attribs);
    }

    public CustomEditText(Context context, AttributeSet attribs, int defStyle)
    {
        super(context, attribs, defStyle);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        Log.i("Unity", "dispatchKeyEventPreIme " + event.getKeyCode());

        // Back is consumed here, returning true, so the IME does not also handle it. A press sends
        // a key-down and a key-up; the session ends once, on the key-up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            Log.i("Unity", "Back Pressed");
            if (event.getAction() == KeyEvent.ACTION_UP)
                inputKeyboardRunnable.OnInputBackButton();
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        Log.i("Unity", "onKeyPreIme " + keyCode);

        // Unlike dispatchKeyEventPreIme, no key action is checked here, so each Back event this
        // receives ends the session.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.i("Unity", "keycode back");
            inputKeyboardRunnable.OnInputBackButton();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
