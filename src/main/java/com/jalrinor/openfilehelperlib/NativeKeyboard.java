/*
 * A singleton lets Unity open, query and close the native keyboard dialog, and as a TextWatcher it
 * reports each edit of the dialog's field. OpenKeyboard creates a new InputKeyboardRunnable and
 * posts it to the UI thread. The other methods forward to that runnable while one exists and
 * otherwise return 0 or do nothing. OnSubmit and OnCloseInput clear the active flag and the
 * runnable and tell the callbacks receiver. That receiver must be set through SetCallbacksReceiver
 * before any keyboard opens, since those methods and afterTextChanged call it directly.
 */
package com.jalrinor.openfilehelperlib;

import android.text.Editable;
import android.text.TextWatcher;

import com.unity3d.player.UnityPlayer;

public class NativeKeyboard implements TextWatcher {
    private final String TAG = "Unity";
    /**
     * This holds only values passed to SetText and typing does not update it, so GetText returns
     * Unity's last value, not the field's content.
     */
    private static String textValue;
    private static INativeKeyboardCallbacks callbacksReceiver;
    private static NativeKeyboard instance;
    /**
     * True from OpenKeyboard until OnSubmit or OnCloseInput; it gates the pause and resume
     * handling.
     */
    private boolean isKeyboardActive;
    private InputKeyboardRunnable inputRunnable;

    private NativeKeyboard()
    {

    }

    public static NativeKeyboard GetInstance()
    {
        if (instance == null)
        {
            instance = new NativeKeyboard();
        }

        return instance;
    }

    public static void SetCallbacksReceiver(INativeKeyboardCallbacks receiver)
    {
        callbacksReceiver = receiver;
    }

    public int GetSoftInputHeight()
    {
        if (inputRunnable != null)
        {
            return inputRunnable.GetSoftInputHeight();
        }

        return 0;
    }

    public int GetSelectionStart()
    {
        if (inputRunnable != null)
        {
            return inputRunnable.GetSelectionStart();
        }

        return 0;
    }

    public int GetSelectionEnd()
    {
        if (inputRunnable != null)
        {
            return inputRunnable.GetSelectionEnd();
        }

        return 0;
    }

    public void SetSelection(int startIndex, int endIndex, int length)
    {
        if (inputRunnable != null)
        {
            inputRunnable.SetSelection(startIndex, endIndex, length);
        }
    }

    public void Hide()
    {
        if (inputRunnable != null)
        {
            inputRunnable.HideInputDialog();
        }
    }

    public void Show()
    {
        if (inputRunnable != null)
        {
            inputRunnable.ShowInputDialog();
        }
    }

    /**
     * OnSubmit runs at once, so Unity hears Done and the runnable is cleared before the posted
     * dismiss executes on the UI thread.
     */
    public void CloseKeyboard()
    {
        if (inputRunnable != null)
        {
            inputRunnable.Close();
            OnSubmit();
        }
    }

    public boolean IsActive()
    {
        return isKeyboardActive;
    }

    /**
     * The value is kept even with no keyboard open, but it is pushed into the field only while a
     * runnable exists.
     */
    public void SetText(String newValue)
    {
        textValue = newValue;
        if (inputRunnable != null)
        {
            inputRunnable.SetText(textValue);
        }
    }

    public String GetText()
    {
        return textValue;
    }

    public void OnCloseInput()
    {
        isKeyboardActive = false;
        callbacksReceiver.OnKeyboardCancelled();
        inputRunnable = null;
    }

    /**
     * The Done action, the hide button, Back and CloseKeyboard all reach this. Clearing the
     * runnable makes later forwarding calls do nothing.
     */
    public void OnSubmit()
    {
        isKeyboardActive = false;
        callbacksReceiver.OnKeyboardDone();
        inputRunnable = null;
    }

    /**
     * A new runnable replaces any previous one without closing it, and the dialog itself is shared
     * and reused. The active flag is set before the posted task runs.
     */
    public void OpenKeyboard(
            String text,
            int keyboardType,
            boolean autocorrection,
            boolean multiline,
            boolean secure,
            boolean alert,
            String textPlaceholder,
            int characterLimit,
            boolean hideInput,
            int initialSelectionStart,
            int initialSelectionEnd)
    {
        inputRunnable = new InputKeyboardRunnable(this, text, keyboardType, autocorrection, multiline, secure, alert, textPlaceholder, characterLimit, hideInput);
        inputRunnable.InitialSelectionStart = initialSelectionStart;
        inputRunnable.InitialSelectionEnd = initialSelectionEnd;
        UnityPlayer.currentActivity.runOnUiThread(inputRunnable);
        isKeyboardActive = true;
    }

    /**
     * Hiding rather than dismissing keeps the dialog, so OnActivityResume can show it again while
     * the keyboard is still active.
     */
    public void OnActivityPause()
    {
        if (IsActive())
        {
            Hide();
        }
    }

    public void OnActivityResume()
    {
        if (IsActive())
        {
            Show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    /**
     * Every change reaches the receiver, including those made by SetText and by run setting the
     * initial text.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        callbacksReceiver.OnTextUpdated(s.toString());
    }
}
