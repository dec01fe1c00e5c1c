/*
 * Lists subtitle cues in a RecyclerView; each row shows the cue's start time and text and reports
 * a tap to CueClickListener. setCues replaces the list, and in windowed mode it keeps only cues
 * that fit inside the window and rewrites their times relative to the window start. clearCues
 * empties the list, both methods call notifyDataSetChanged, and bindCue formats each row from the
 * stored cue objects.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SubtitleCueAdapter extends RecyclerView.Adapter {

  public final LayoutInflater inflater;
  /**
   * Raw list of SubtitleCue, cast on each bind.
   */
  public List cues = new ArrayList<>();
  public final boolean windowed;
  public final long windowStartMs;
  public final long windowEndMs;
  public final CueClickListener listener;

  /**
   * startMs and endMs are read only when windowed is true.
   */
  public SubtitleCueAdapter(Context context, boolean windowed, long startMs, long endMs, CueClickListener listener) {
    this.inflater = LayoutInflater.from(context);
    this.windowStartMs = startMs;
    this.windowEndMs = endMs;
    this.windowed = windowed;
    this.listener = listener;
  }

  @Override
  public SubtitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Inflated without attaching, because RecyclerView adds the row itself.
    View v = this.inflater.inflate(R.layout.vdo_subtitle_cue_item, parent, false);
    return new SubtitleViewHolder(v);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindCue((SubtitleViewHolder) holder, position);
  }

  public void clearCues() {
    this.cues.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return this.cues.size();
  }

  /**
   * Shows mm:ss, or hh:mm:ss once an hour is reached; e.g. 65,000 ms gives 01:05 and 3,725,000 ms
   * gives 01:02:05.
   */
  public void bindCue(SubtitleViewHolder holder, int position) {
    long slotInSecs = 60l;
    final SubtitleCue cue = (SubtitleCue) this.cues.get(position);

    long millis = cue.getStartTime();
    long seconds = (millis / 1000) % slotInSecs;
    long minutes = (millis / (1000 * slotInSecs)) % slotInSecs;
    // Hours wrap at 24, so a cue starting at exactly 24 h falls back to the mm:ss form.
    long hours = (millis / (1000 * 60 * 60)) % 24;

    // %s turns a null text into the word null rather than failing.
    SubtitleViewHolder.getCueTextView(holder).setText(String.format("%s", cue.getText()));
    if (hours > 0) {
      SubtitleViewHolder.getTimeView(holder).setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
    } else {
      SubtitleViewHolder.getTimeView(holder).setText(String.format("%02d:%02d", minutes, seconds));

    }

    // The listener is set again on every bind, so a recycled row reports the cue it currently
    // shows.
    SubtitleViewHolder.getContainer(holder).setOnClickListener(v -> onCueClicked(cue, v));
  }

  public final void onCueClicked(SubtitleCue cue, View v) {
    this.listener.onCueSelected(cue);
  }

  /**
   * Non-windowed input is copied into a new list; windowed cues are shifted in place, so the
   * caller's cue objects change too.
   */
  public void setCues(List cues) {
    this.cues.clear();
    if (!this.windowed) {
      this.cues = new ArrayList<>(cues);
    } else {
      // Collectors.toList keeps encounter order even from a parallel stream, so cue order is
      // preserved.
      this.cues = (List) cues.parallelStream()
          .filter(c -> isInWindow((SubtitleCue) c))
          .peek(c -> shiftToWindow((SubtitleCue) c))
          .collect(Collectors.toList());
    }
    notifyDataSetChanged();
  }

  /**
   * E.g. a window of 10,000 to 20,000 ms keeps a cue at 12,000 to 15,000 and drops one at 18,000
   * to 21,000.
   */
  public final boolean isInWindow(SubtitleCue cue) {
    // Keeps cues whose start is at least windowStartMs and whose end is at most windowEndMs.
    return cue.getStartTime() >= this.windowStartMs
        && cue.getEndTime() <= this.windowEndMs;
  }

  // moves the cue times so that they are relative to the window start
  public final void shiftToWindow(SubtitleCue cue) {
    // E.g. with the window starting at 10,000, a cue at 12,000 to 15,000 becomes 2,000 to 5,000.
    cue.setStartTime(cue.getStartTime() - this.windowStartMs);
    cue.setEndTime(cue.getEndTime() - this.windowStartMs);
  }

  /**
   * Looks up the three row views once per inflation; the static getters take the holder as an
   * argument.
   */
  public static class SubtitleViewHolder extends RecyclerView.ViewHolder {
    public final AppCompatTextView timeView;
    public final AppCompatTextView cueTextView;
    public final ConstraintLayout container;

    public SubtitleViewHolder(View itemView) {
      super(itemView);
      this.timeView = itemView.findViewById(R.id.L0);
      this.cueTextView = itemView.findViewById(R.id.N0);
      this.container = itemView.findViewById(R.id.L);
    }

    public static AppCompatTextView getCueTextView(SubtitleViewHolder self) {
      return self.cueTextView;
    }


    public static AppCompatTextView getTimeView(SubtitleViewHolder self) {
      return self.timeView;
    }

    public static ConstraintLayout getContainer(SubtitleViewHolder self) {
      return self.container;
    }
  }

  public interface CueClickListener {
    void onCueSelected(SubtitleCue cue);
  }
}
