/* Stand-in for the old Facebook SDK's error from a web dialog. */
package com.bravador.dinhunter.facebook;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
