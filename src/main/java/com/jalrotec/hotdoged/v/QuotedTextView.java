package com.jalrotec.hotdoged.v;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jalrotec.hotdoged.msg.MessageTransform;
import com.jalrotec.hotdoged.pics.PicInserter;
import com.jalrotec.hotdoged.pics.PictureUrlPair;
import com.jalrotec.quoter.AbstractQuoter;
import com.jalrotec.quoter.NNTPQuoter;
import com.jalrotec.quoter.QuoterFactory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Message body: quoted lines coloured per initials, links that ask through ConfirmationOpenUrl
 * before opening and, with showImages, pictures under picture links. The text shows plain at once
 * and formatted when the quoter executor is done; texts over 1024000 chars stay plain.
 */
public class QuotedTextView extends TextView {
  private static final String TAG = "QuotedTextView";
  static final int MAX_FORMATTED_LENGTH = 1024000;

  public interface ConfirmationOpenUrl {
    void requestUrlOpenConfirmation(String url);
  }

  private String cachePrefix, quoting = "NONE";
  private ArrayList<String> colorsArrayList;
  private boolean showImages;
  private ExecutorService esQuoter;
  private ConfirmationOpenUrl confirmationOpenUrl;
  private int generation;
  // Picasso keeps targets weakly
  private final ArrayList<Target> targets = new ArrayList<Target>();

  public QuotedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setText(final String message) {
    final int gen = ++generation;
    super.setText(message);
    if (message.length() > MAX_FORMATTED_LENGTH) return;
    final String defaultColor = String.format("#%06X", 0xFFFFFF & getCurrentTextColor());
    final int linkColor = MessagesView.colorManager != null ? MessagesView.colorManager.getFgLinkColor()
        : getLinkTextColors().getDefaultColor();
    Runnable format = new Runnable() {
      @Override
      public void run() {
        try {
          AbstractQuoter quoter = QuoterFactory.Companion.getQuoter(quoting, 79, false, "");
          Spanned html = Html.fromHtml((quoter != null ? quoter : new NNTPQuoter(79, false)).htmlOutput(message,
              defaultColor, colorsArrayList != null ? colorsArrayList : new ArrayList<String>(), true,
              "FTN".equalsIgnoreCase(quoting), cachePrefix, MessageTransform.INSTANCE.getNodehistUrl()));
          final PicInserter pics = showImages ? new PicInserter(html, quoting, linkColor) : null;
          final SpannableStringBuilder text = confirmLinks(pics != null ? pics.getPreparedSpanned() : html);
          post(new Runnable() {
            @Override
            public void run() {
              if (gen != generation) return;
              setLinkTextColor(linkColor);
              QuotedTextView.super.setText(text);
              if (pics != null) loadPictures(gen, pics.getUrlEnds());
            }
          });
        } catch (Exception e) {
          Log.e(TAG, "Formatting failed, text stays plain: " + e.getMessage());
        }
      }
    };
    if (esQuoter != null) esQuoter.execute(format); else format.run();
  }

  /** Each URLSpan becomes one whose click asks requestUrlOpenConfirmation. */
  private SpannableStringBuilder confirmLinks(Spanned spanned) {
    SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
    for (URLSpan span : ssb.getSpans(0, ssb.length(), URLSpan.class)) {
      int start = ssb.getSpanStart(span), end = ssb.getSpanEnd(span), flags = ssb.getSpanFlags(span);
      ssb.removeSpan(span);
      ssb.setSpan(new URLSpan(span.getURL()) {
        @Override
        public void onClick(View widget) {
          confirmationOpenUrl.requestUrlOpenConfirmation(getURL());
        }
      }, start, end, flags);
    }
    return ssb;
  }

  /** Puts each loaded picture over its "[loading image]" placeholder, which follows the link end. */
  private void loadPictures(final int gen, Map<Integer, PictureUrlPair> urlEnds) {
    int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    for (final Map.Entry<Integer, PictureUrlPair> pic : urlEnds.entrySet()) {
      if (pic.getValue().getPictureUrl() == null) continue;
      Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
          int start = pic.getKey() + 1;
          if (gen == generation && getText() instanceof Spannable) {
            ((Spannable) getText()).setSpan(new ImageSpan(getContext(), bitmap), start,
                start + PicInserter.Companion.getIMAGE_PLACEHOLDER().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
          Log.d(TAG, "Picture not loaded: " + pic.getValue().getPictureUrl());
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
      };
      targets.add(target);
      Picasso.with(getContext()).load(pic.getValue().getPictureUrl()).resize(width, 0).onlyScaleDown().into(target);
    }
  }

  public void setCachePrefix(String cachePrefix) {
    this.cachePrefix = cachePrefix;
  }

  public void setColorsArrayList(ArrayList<String> colorsArrayList) {
    this.colorsArrayList = colorsArrayList;
  }

  public void setShowImages(boolean showImages) {
    this.showImages = showImages;
  }

  /** Not needed for rendering. */
  public void setCategoryName(String categoryName) {
  }

  /** Not needed for rendering. */
  public void setServerUri(Uri serverUri) {
  }

  public void setEsQuoter(ExecutorService esQuoter) {
    this.esQuoter = esQuoter;
  }

  public void setQuoting(String quoting) {
    this.quoting = quoting;
  }

  public void setConfirmationOpenUrl(ConfirmationOpenUrl confirmationOpenUrl) {
    this.confirmationOpenUrl = confirmationOpenUrl;
  }
}
