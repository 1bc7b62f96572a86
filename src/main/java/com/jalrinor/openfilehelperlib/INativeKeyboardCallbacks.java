/*
 * NativeKeyboard reports text edits, submission and cancellation through these.
 */
package com.jalrinor.openfilehelperlib;

public interface INativeKeyboardCallbacks {
    void OnTextUpdated(String newText);
    void OnKeyboardDone();
    void OnKeyboardCancelled();
}
