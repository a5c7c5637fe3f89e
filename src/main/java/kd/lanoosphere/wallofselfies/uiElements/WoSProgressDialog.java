/*
 * DialogFragment subclass with no members of its own, so it keeps the default DialogFragment
 * behavior.
 */
package kd.lanoosphere.wallofselfies.uiElements;

import android.support.v4.app.DialogFragment;

public class WoSProgressDialog extends DialogFragment{
}
