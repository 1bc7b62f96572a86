/*
 * Checks NativeKeyboard against the hidden-input dialog that InputKeyboardRunnable keeps in static
 * fields. Each test clears those statics, fetches the keyboard and starts the activity. open()
 * then installs the recording Receiver and opens a session. The tests read the dialog and its
 * EditText by reflection and compare their state, and the callbacks the Receiver collected, with
 * the arguments given.
 */
package com.jalrinor.openfilehelperlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    /** Unity's part: records what the keyboard tells it. */
    static final class Receiver implements INativeKeyboardCallbacks {
        /**
         * Each callback is stored as a tagged string in arrival order, so tests can compare the
         * count of one kind or the last entry.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void OnTextUpdated(String newText) {
            heard.add("text:" + newText);
        }

        @Override
        public void OnKeyboardDone() {
            heard.add("done");
        }

        @Override
        public void OnKeyboardCancelled() {
            heard.add("cancelled");
        }
    }

    private final Receiver unity = new Receiver();
    private NativeKeyboard keyboard;

    /** The keyboard's singletons outlive an activity; each test starts with none. */
    static void reset() throws Exception {
        AppHarness.setStatic(NativeKeyboard.class, "instance", null);
        AppHarness.setStatic(InputKeyboardRunnable.class, "inputDialog", null);
        AppHarness.setStatic(InputKeyboardRunnable.class, "editText", null);
        // A throwaway receiver stands in until open() installs the test's own, so callbacks fired
        // before then do not land in unity.heard.
        NativeKeyboard.SetCallbacksReceiver(new Receiver());
    }

    static Dialog dialog() throws Exception {
        // The field is read on each call, so this returns whichever dialog the keyboard holds at
        // that moment.
        return (Dialog) AppHarness.getStatic(InputKeyboardRunnable.class, "inputDialog");
    }

    private static EditText input() throws Exception {
        return dialog().findViewById(R.id.hiddenInput);
    }

    @Before
    public void startApp() throws Exception {
        reset();
        keyboard = NativeKeyboard.GetInstance();
        AppHarness.start();
    }

    private void open(String text, int type, boolean multiline, boolean secure, boolean hideInput, int start, int end) {
        NativeKeyboard.SetCallbacksReceiver(unity);
        // Only the text, type, multiline, secure, hideInput and selection vary here; the hint is
        // empty and the eighth argument is 0.
        keyboard.OpenKeyboard(text, type, false, multiline, secure, false, "", 0, hideInput, start, end);
    }

    @Test
    public void openAppliesTheTextSelectionInputTypeHintAndLimit() throws Exception {
        open("Hello", 7, true, false, false, 1, 3);

        assertTrue(dialog().isShowing());
        assertTrue(keyboard.IsActive());
        assertEquals("Hello", input().getText().toString());
        assertEquals(1, input().getSelectionStart());
        assertEquals(3, input().getSelectionEnd());
        // Type 7 with multiline set is expected to give the email-address variation plus both
        // multiline flags.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE, input().getInputType());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog().findViewById(R.id.input_layout).getLayoutParams().width);

        // Reopens with secure type 2, hint PIN, 4 as the eighth argument and hideInput set. The
        // 19847 typed next is cut to 1984, and the input layout shrinks to 2 by 2.
        keyboard.OpenKeyboard("", 2, false, false, true, false, "PIN", 4, true, 0, 0);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, input().getInputType());
        assertEquals("PIN", input().getHint().toString());
        input().append("19847");
        assertEquals("1984", input().getText().toString());
        ViewGroup.LayoutParams hidden = dialog().findViewById(R.id.input_layout).getLayoutParams();
        assertEquals(2, hidden.width);
        assertEquals(2, hidden.height);

        // The same digits with 0 as the eighth argument keep all five characters, and secure type
        // 3 gives a text password.
        open("", 3, false, true, false, 0, 0);
        input().append("19847");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input().getInputType());
        assertEquals("19847", input().getText().toString());
    }

    @Test
    public void typingReachesUnity() throws Exception {
        open("", 0, false, false, false, 0, 0);
        input().append("Hi");

        assertEquals("text:Hi", unity.heard.get(unity.heard.size() - 1));
    }

    @Test
    public void doneHideButtonBackAndCloseEndTheSession() throws Exception {
        open("a", 0, false, false, false, 0, 0);
        input().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(dialog().isShowing());
        assertFalse(keyboard.IsActive());

        open("a", 0, false, false, false, 0, 0);
        assertTrue(dialog().isShowing());
        dialog().findViewById(R.id.hideKeyboardButton).performClick();
        assertFalse(dialog().isShowing());

        open("a", 0, false, false, false, 0, 0);
        input().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        input().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog().isShowing());

        open("a", 0, false, false, false, 0, 0);
        keyboard.CloseKeyboard();
        assertFalse(dialog().isShowing());
        assertFalse(keyboard.IsActive());
        // The done action, the hide button, the back key and CloseKeyboard are each expected to
        // report done once, which gives four.
        assertEquals(4, unity.heard.stream().filter("done"::equals).count());

        // Called after the session has closed, OnCloseInput is expected to report cancelled rather
        // than done.
        keyboard.OnCloseInput();
        assertEquals("cancelled", unity.heard.get(unity.heard.size() - 1));
    }

    @Test
    public void openSessionTextSelectionAndVisibility() throws Exception {
        // Before any session, the selection and hide calls are expected to do nothing, and both
        // getters read 0.
        keyboard.SetSelection(0, 1, 1);
        keyboard.Hide();
        assertEquals(0, keyboard.GetSelectionEnd());
        assertEquals(0, keyboard.GetSoftInputHeight());

        open("abc", 0, false, false, false, 0, 0);
        keyboard.SetText("abcd");
        assertEquals("abcd", input().getText().toString());
        assertEquals("abcd", keyboard.GetText());
        // With "abcd" in the box, a third argument of 3 leaves the selection end at 0, while 4,
        // the text's length, applies the selection 1 to 2.
        keyboard.SetSelection(1, 2, 3);
        assertEquals(0, keyboard.GetSelectionEnd());
        keyboard.SetSelection(1, 2, 4);
        assertEquals(1, keyboard.GetSelectionStart());
        assertEquals(2, keyboard.GetSelectionEnd());

        keyboard.Hide();
        assertFalse(dialog().isShowing());
        keyboard.Show();
        assertTrue(dialog().isShowing());
        assertTrue(keyboard.GetSoftInputHeight() >= 0);
    }
}
