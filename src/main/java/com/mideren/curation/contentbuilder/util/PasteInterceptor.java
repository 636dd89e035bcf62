package com.mideren.curation.contentbuilder.util;

import java.util.Objects;

import javafx.scene.control.Button;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.HTMLEditor;

/**
 * This class contains logic needed to intercept clipboard paste operation on editor toolbar and convert
 * clipboard content to plain text
 */
public class PasteInterceptor {

    /**
     * Sets up event filters on the {@link HTMLEditor} paste button and on Ctrl+V so the clipboard contents
     * are first converted to plain text
     */
    public static void interceptPasteWithPlainTextConversion(HTMLEditor htmlEditor) {

        // The editor skin must already have built its toolbar, otherwise lookup returns null and
        // requireNonNull throws.
        Button button = (Button) htmlEditor.lookup(".html-editor-paste");
        Objects.requireNonNull(button);
        // Event filters run before the button and the editor handle the event, so the clipboard is
        // rewritten before the paste reads it.
        button.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> convertClipboardContentsToPlainText());

        htmlEditor.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.isControlDown() && e.getCode() == KeyCode.V) {
                convertClipboardContentsToPlainText();
            }
        });
    }

    /**
     * Converts contents of system clipboard to plain text
     */
    private static void convertClipboardContentsToPlainText() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        // Only the plain-text form is kept, and every other clipboard format is dropped when the
        // content is replaced.
        final String plainText = clipboard.getString();
        final ClipboardContent content = new ClipboardContent();
        content.putString(plainText);
        clipboard.setContent(content);
    }

}
