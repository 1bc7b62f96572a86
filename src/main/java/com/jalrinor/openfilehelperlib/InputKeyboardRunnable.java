/*
 * A dialog holding a CustomEditText captures keyboard input for Unity; NativeKeyboard.OpenKeyboard
 * posts this runnable to the UI thread to build and show it. The dialog and field are static: they
 * are built on the first run and reused by later instances, and each run reapplies that session's
 * layout, input type, hint, length limit, text and initial selection. The show, hide, close, text
 * and selection setters post their work to the UI thread and do nothing while no dialog exists,
 * whereas the height and selection getters read the shared views directly. The Done action, the
 * hide button and Back all dismiss the dialog and call NativeKeyboard.OnSubmit, and edits reach
 * NativeKeyboard through its TextWatcher.
 */
package com.jalrinor.openfilehelperlib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class InputKeyboardRunnable implements Runnable {
    private final String TAG = "Unity";

    /**
     * This is static, so the field outlives each instance; it is set once, when the first run
     * builds the dialog.
     */
    private static CustomEditText editText;
    /**
     * Dismissing does not reset this, so later instances reuse the same dialog.
     */
    private static Dialog inputDialog;
    private NativeKeyboard nativeKeyboard;

    /**
     * Initial field content for run; SetText updates it.
     */
    private String text;
    private final int keyboardType;
    private final boolean autocorrection;
    private final boolean multiline;
    private final boolean secure;
    private boolean alert;
    private String textPlaceholder;
    private int characterLimit;
    private boolean hideInput;

    /**
     * NativeKeyboard sets these after construction and before posting. run passes them to
     * setSelection, so they must lie within the text in the field or setSelection throws.
     */
    public int InitialSelectionStart;
    public int InitialSelectionEnd;

    public InputKeyboardRunnable(
            NativeKeyboard nativeKeyboard,
            String text,
            int keyboardType,
            boolean autocorrection,
            boolean multiline,
            boolean secure,
            boolean alert,
            String textPlaceholder,
            int characterLimit,
            boolean hideInput)
    {
        this.nativeKeyboard = nativeKeyboard;
        this.text = text;
        this.keyboardType = keyboardType;
        this.autocorrection = autocorrection;
        this.multiline = multiline;
        this.secure = secure;
        this.alert = alert;
        this.textPlaceholder = textPlaceholder;
        this.characterLimit = characterLimit;
        this.hideInput = hideInput;
    }

    /**
     * The task applies the selection only if the field's length still equals stringLength when it
     * runs, so indices computed for other text are dropped. For example, if Unity sends length 5
     * but the user has typed a sixth character, the task logs Selection failed instead.
     */
    public void SetSelection(final int startIndex, final int stop, final int stringLength)
    {
        if (inputDialog == null)
        {
            return;
        }

        Log.i(TAG, "Requesting selection " + startIndex + " " + stop + " " + stringLength);

        Runnable setSelectionTask = new Runnable() {
            @Override
            public void run()
            {
                Log.i(TAG, "Processing selection " + startIndex + " " + stop + " " + stringLength);

                if (editText.length() == stringLength)
                {
                    editText.setSelection(startIndex, stop);
                }
                else
                {
                    Log.i(TAG, "Selection failed");
                }
            }
        };

        UnityPlayer.currentActivity.runOnUiThread(setSelectionTask);
    }

    /**
     * Returns the real display height minus the bottom of the dialog window's visible frame: with
     * a 2400-pixel display and a visible frame ending at 1500, it returns 900. The dialog must
     * exist, and the result is 0 when it has no window.
     */
    public int GetSoftInputHeight()
    {
        Rect r = new Rect();
        Window window = inputDialog.getWindow();
        if (window == null)
        {
            return 0;
        }
        View view = window.getDecorView();
        if (view != null)
        {
            view.getWindowVisibleDisplayFrame(r);

            // check the screen height and then calculate the diff
            WindowManager wm = UnityPlayer.currentActivity.getWindowManager();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(displayMetrics);
            return displayMetrics.heightPixels - r.bottom;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Reads the shared field directly, not on the UI thread, so the field must already exist.
     */
    public int GetSelectionStart()
    {
        return editText.getSelectionStart();
    }

    public int GetSelectionEnd()
    {
        return editText.getSelectionEnd();
    }

    /**
     * Setting the field's text fires the TextWatcher, so the new value is reported back to Unity.
     * Storing it in text also means a later run of this instance shows it.
     */
    public void SetText(final String newValue)
    {
        if (inputDialog == null)
        {
            return;
        }

        Runnable setTextTask = new Runnable() {
            @Override
            public void run()
            {
                editText.setText(newValue);
                text = newValue;
            }
        };

        UnityPlayer.currentActivity.runOnUiThread(setTextTask);
    }

    /**
     * hide keeps the dialog and its field state, so ShowInputDialog can bring them back.
     */
    public void HideInputDialog()
    {
        if (inputDialog == null)
        {
            return;
        }

        Runnable hideTask = new Runnable() {
            @Override
            public void run()
            {
                inputDialog.hide();
            }
        };

        UnityPlayer.currentActivity.runOnUiThread(hideTask);
    }

    /**
     * Shows the dialog again and asks the input method to show the keyboard for the field.
     */
    public void ShowInputDialog()
    {
        if (inputDialog == null)
        {
            return;
        }

        Runnable showTask = new Runnable() {
            @Override
            public void run()
            {
                inputDialog.show();
                InputMethodManager inputMethodManager = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputMethodManager != null)
                {
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    Log.i(TAG, "Failed to request a keyboard, because InputMethodManager is null");
                }
            }
        };

        UnityPlayer.currentActivity.runOnUiThread(showTask);
    }

    /**
     * This only dismisses; NativeKeyboard.CloseKeyboard calls OnSubmit itself after posting this.
     */
    public void Close()
    {
        if (inputDialog == null)
        {
            return;
        }

        Runnable closeTask = new Runnable() {
            @Override
            public void run()
            {
                inputDialog.dismiss();
            }
        };

        UnityPlayer.currentActivity.runOnUiThread(closeTask);
    }

    /**
     * This is called on the UI thread from key handling, so it dismisses directly instead of
     * posting.
     */
    public void OnInputBackButton()
    {
        inputDialog.dismiss();
        nativeKeyboard.OnSubmit();
    }

    @Override
    public void run()
    {
        if (inputDialog == null)
        {
            // The subclass only logs touch actions and keeps the default handling.
            inputDialog = new Dialog(UnityPlayer.currentActivity, R.style.inputdialog)
            {
                @Override
                public boolean onTouchEvent(MotionEvent event)
                {
                    Log.d(TAG, "Motion Event Action " + event.getAction());
                    return super.onTouchEvent(event);
                }
            };
            // The no-title feature must be requested before setContentView adds content, or
            // Android throws.
            inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            inputDialog.setContentView(R.layout.hidden_input);

            Window window = inputDialog.getWindow();
            // Without a window nothing can be configured or shown, so the run stops here.
            if (window == null)
            {
                Log.e(TAG, "Failed to open soft keyboard because of null window reference");
                return;
            }
            // Not-touch-modal lets touches outside the dialog reach Unity behind it, while
            // watch-outside-touch still sends the dialog an outside event for them. Clearing
            // dim-behind keeps the game undimmed.
            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The keyboard stays shown, the window resizes above it, and the dialog is anchored at
            // the bottom end.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setGravity(Gravity.END | Gravity.BOTTOM);

            ImageButton hideKeyboardButton = inputDialog.findViewById(R.id.hideKeyboardButton);
            hideKeyboardButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    inputDialog.dismiss();
                    nativeKeyboard.OnSubmit();
                }
            });

            // Listeners are attached only when the dialog is first built, so they keep the first
            // instance's NativeKeyboard and runnable. This holds because NativeKeyboard hands out
            // a single instance.
            editText = inputDialog.findViewById(R.id.hiddenInput);
            editText.addTextChangedListener(nativeKeyboard);
            editText.inputKeyboardRunnable = this;
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Log.i(TAG, "onEditorAction: " + actionId);

                    // Only Done closes and submits; other actions return false and keep the
                    // field's default handling.
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_DONE: {
                            inputDialog.dismiss();
                            nativeKeyboard.OnSubmit();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // With hideInput, the window wraps a 2 by 2 pixel layout, so the field stays focusable and
        // receives keystrokes while barely visible. Otherwise the dialog fills the width at the
        // bottom.
        if (hideInput)
        {
            inputDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else
        {
            inputDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout inputLayout = inputDialog.findViewById(R.id.input_layout);
        ViewGroup.LayoutParams dialogLayoutParams = inputLayout.getLayoutParams();
        dialogLayoutParams.width = hideInput ? 2 : ViewGroup.LayoutParams.MATCH_PARENT;
        dialogLayoutParams.height = hideInput ? 2 : ViewGroup.LayoutParams.MATCH_PARENT;
        inputLayout.setLayoutParams(dialogLayoutParams);

        // This is the same view as editText, looked up again by id.
        final EditText input = inputDialog.findViewById(R.id.hiddenInput);
        input.setText(text);

        int newInputType;
        // No-fullscreen keeps the keyboard out of fullscreen extract mode, and Done is the action
        // the editor listener handles.
        int newImeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;

        // Codes 2 and 4 both map to the number class, and any code outside 0 to 7 gives TYPE_NULL.
        switch (keyboardType)
        {
            case 0: newInputType = InputType.TYPE_CLASS_TEXT; break;
            case 1: newInputType = InputType.TYPE_CLASS_TEXT; newImeOptions |= EditorInfo.IME_FLAG_FORCE_ASCII; break;
            case 2:
            case 4: newInputType = InputType.TYPE_CLASS_NUMBER; break;
            case 3: newInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI; break;
            case 5: newInputType = InputType.TYPE_CLASS_PHONE; break;
            case 6: newInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME; break;
            case 7: newInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
            default: newInputType = InputType.TYPE_NULL; break;
        }

        // These flags are ORed onto whichever class was chosen.
        if (autocorrection)
        {
            newInputType |= (InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }
        if (multiline)
        {
            newInputType |= (InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        }
        // For example, code 7 with secure loses the email variation and becomes a text password
        // field, while codes 2 and 4 become numeric password fields. The autocorrect and multiline
        // flags lie outside the variation mask and remain.
        if (secure)
        {
            // A variation is a value, not a flag, so the password variation replaces the field's own.
            newInputType = (newInputType & ~InputType.TYPE_MASK_VARIATION)
                    | ((newInputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                    ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        input.setInputType(newInputType);
        input.setImeOptions(newImeOptions);
        input.setHint(textPlaceholder);
        // 0 means no limit. The field is reused, so each session sets its own filters.
        input.setFilters(characterLimit > 0 ? new InputFilter[] { new InputFilter.LengthFilter(characterLimit) } : new InputFilter[0]);

        // The dialog is shown, and focus is cleared and then requested, so the field holds focus
        // when showSoftInput acts on it below.
        inputDialog.show();
        input.clearFocus();
        input.requestFocus();
        input.setSelection(InitialSelectionStart, InitialSelectionEnd);

        InputMethodManager imm = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            Log.i(TAG, "Failed to request a keyboard, because InputMethodManager is null");
        }
    }
}
