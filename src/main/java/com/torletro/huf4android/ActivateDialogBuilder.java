/*
 * Builds the activation-code dialog from the activatedialog layout: callers set the public message
 * and listener fields, then call createDialog. It wires the two buttons to their listeners, shows
 * the message (red when flagged as an error) and two tappable links, and gives every EditText in
 * linearLayoutEditText a key listener and a text watcher. Those listeners share this builder's
 * suppressBackspace flag, move focus between fields by id, and keep the positive button enabled
 * only while all fields hold text.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;

public final class ActivateDialogBuilder
{
  private Context context;
  public String message;
  public DialogInterface.OnClickListener negativeListener;
  public DialogInterface.OnClickListener positiveListener;
  public Boolean messageIsError;
  /**
   * CodeTextWatcher sets this when a field empties, and BackspaceKeyListener clears it on the next
   * backspace event and consumes that event.
   */
  boolean suppressBackspace = false;

  // True when every EditText in the group holds some text.
  static boolean allFieldsFilled(ViewGroup group)
  {
    int childCount = group.getChildCount();
    for (int i = 0; i < childCount; i++)
    {
      // Every child must be an EditText or the cast throws; a group with no children counts as
      // filled.
      if (((EditText)group.getChildAt(i)).getText().toString().length() <= 0)
        return false;
    }
    return true;
  }

  public ActivateDialogBuilder(Context context)
  {
    this.context = context;
  }

  public final KeyBlockingDialog createDialog()
  {
    LayoutInflater inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
    KeyBlockingDialog dialog = new KeyBlockingDialog(this.context);
    View view = inflater.inflate(R.layout.activatedialog, null);
    dialog.addContentView(view, new ViewGroup.LayoutParams(-1, -2));
    dialog.setContentView(view);
    dialog.buttonOne = ((Button)view.findViewById(R.id.positiveButton));
    if (this.positiveListener != null)
      dialog.buttonOne.setOnClickListener(new PositiveClickListener(this,dialog));
    dialog.buttonTwo = ((Button)view.findViewById(R.id.negativeButton));
    if (this.negativeListener != null)
      dialog.buttonTwo.setOnClickListener(new NegativeClickListener(this,dialog));
    if (this.message != null)
    {
      ((TextView)view.findViewById(R.id.message)).setText(this.message);
      // messageIsError is a Boolean unboxed here, so it must be set whenever message is; -65536 is
      // opaque red, 0xFFFF0000.
      if (messageIsError)
        ((TextView)view.findViewById(R.id.message)).setTextColor(-65536);
    }
    TextView activationLinkView = (TextView)view.findViewById(R.id.messageLink);
    if (activationLinkView != null)
    {
      activationLinkView.setMovementMethod(LinkMovementMethod.getInstance());
      StringBuilder activationBuilder = new StringBuilder();
      // The link target and its text both come from string resources; LinkMovementMethod makes the
      // link respond to taps.
      String activationAnchor = "<a href=\"" + this.context.getString(R.string.activation_link) + "\">";
      activationBuilder.append(activationAnchor).append(this.context.getString(R.string.How_do_I_activate_PowerDVD_Mobile_)).append("</a>");
      String activationHtml = activationBuilder.toString();
      activationLinkView.setText(Html.fromHtml(activationHtml));
    }
    TextView learningLinkView = (TextView)view.findViewById(R.id.messageLink1);
    if (learningLinkView != null)
    {
      learningLinkView.setMovementMethod(LinkMovementMethod.getInstance());
      StringBuilder learningBuilder = new StringBuilder();
      String learningAnchor = "<a href=\"" + this.context.getString(R.string.learning_link) + "\">";
      learningBuilder.append(learningAnchor).append(this.context.getString(R.string.Learn_more_about_PowerDVD_Ultra_PC_Version)).append("</a>");
      String learningHtml = learningBuilder.toString();
      learningLinkView.setText(Html.fromHtml(learningHtml));
    }
    LinearLayout editTextLayout = (LinearLayout)view.findViewById(R.id.linearLayoutEditText);
    int childCount = editTextLayout.getChildCount();
    for (int index = 0; ; index++)
    {
      if (index >= childCount)
      {
        dialog.buttonOne.setEnabled(false);
        // The positive button starts disabled until a listener sees every field filled; mode 5,
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE, asks for the keyboard.
        dialog.getWindow().setSoftInputMode(5);
        return dialog;
      }
      EditText editText = (EditText)editTextLayout.getChildAt(index);
      // Consecutive ids let the listeners find the neighbouring fields.
      editText.setId(index + 10000000);
      // Field 2 gets id 10000002, so its listeners look up 10000001 and 10000003; only the key
      // listener gets the index, which stops backspace from moving before the first field.
      editText.setOnKeyListener(new BackspaceKeyListener(this,dialog,editTextLayout,index,view,editText));
      editText.addTextChangedListener(new CodeTextWatcher(this,dialog,editTextLayout,view,editText));
    }
  }
}
