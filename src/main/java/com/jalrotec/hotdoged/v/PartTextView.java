package com.jalrotec.hotdoged.v;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.msg.MessagePart;
import com.jalrotec.hotdoged.v.text.TextHelper;

import java.util.ArrayList;

/**
 * One part of a reply in MessagePartsAdapter: its text (a UUE part as its file line), quoted parts
 * in the first quoted-text edit colour.
 */
public class PartTextView extends TextView {
  private HDColorManager colorManager;

  public PartTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setColorManager(HDColorManager colorManager) {
    this.colorManager = colorManager;
  }

  public void setFullText(MessagePart part) {
    setText(part.toString());
    ArrayList<Integer> quoted = colorManager != null ? colorManager.getQuotedTextEditColors() : null;
    if (colorManager != null) setBackgroundColor(colorManager.getBgMessageColor());
    if (!part.isUnquoted()) {
      setTextColor(quoted != null && !quoted.isEmpty() ? quoted.get(0) : Color.BLUE);
    } else {
      setTextColor(colorManager != null ? colorManager.getFgMessageColor() : Color.BLACK);
    }
  }

  public void setTextHelper(TextHelper textHelper) {
    setTextSize(TypedValue.COMPLEX_UNIT_SP, textHelper.getTextSize());
  }
}
