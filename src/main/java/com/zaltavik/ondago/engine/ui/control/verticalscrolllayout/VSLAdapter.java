/*
 * Shows a list of VSLRow objects in a RecyclerView. The adapter keeps every row in one backing
 * list but shows only the rows whose isVisible() is true. getItemCount, getItemViewType and
 * onBindViewHolder each filter that list again, so a position always indexes the visible subset,
 * in backing-list order. getItemViewType maps a row's class to an int constant, and
 * onCreateViewHolder uses that constant to inflate the matching layout and build the matching
 * holder. Form rows are bound through executeBind, which ties a validity background to the row's
 * state listener before the subclass bind runs, and every mutating method ends with a full
 * notifyDataSetChanged.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLActionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLAudioFileRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLButtonRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLColorSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLDatePickerRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLElevationGraphRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLEmptySectionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormUIHookRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLHiddenRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLHtmlRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLLabelRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLLoadingRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLMultiSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLMultilineTextInputRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRatingRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRecordAudioRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSectionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSegmentedFieldRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSingleSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSliderRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSwitchRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLTabRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLTextInputRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLToggleButtonRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoFileRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;

import java.util.ArrayList;
import java.util.List;

public class VSLAdapter extends RecyclerView.Adapter<VSLAdapter.VSLRowViewHolder> {

    /**
     * View type ids. Each constant must appear both in getItemViewType, which picks it from the
     * row class, and in onCreateViewHolder, which inflates for it. The values must stay distinct
     * because RecyclerView pools holders by view type, and none of them is 0, the default that
     * super.getItemViewType returns.
     */
    private static final int VIEW_TYPE_ACTION_ROW = 1;
    private static final int VIEW_TYPE_SECTION_ROW = 2;
    private static final int VIEW_TYPE_LOADING_ROW = 3;
    private static final int VIEW_TYPE_EMPTY_SECTION_ROW = 4;
    private static final int VIEW_TYPE_TEXT_INPUT_ROW = 5;
    private static final int VIEW_TYPE_COLOR_SELECTOR_ROW = 6;
    private static final int VIEW_TYPE_MULTILINE_TEXT_INPUT_ROW = 7;
    private static final int VIEW_TYPE_DATE_PICKER_ROW = 8;
    private static final int VIEW_TYPE_IMAGE_GALLERY = 9;
    private static final int VIEW_TYPE_SINGLE_SELECTOR = 10;
    private static final int VIEW_TYPE_MULTI_SELECTOR = 11;
    private static final int VIEW_TYPE_UI_HOOK = 12;
    private static final int VIEW_TYPE_LABEL = 13;
    private static final int VIEW_TYPE_TOGGLE_BUTTON = 14;
    private static final int VIEW_TYPE_SWITCH = 15;
    private static final int VIEW_TYPE_BUTTON = 16;
    private static final int VIEW_TYPE_SLIDER = 17;
    private static final int VIEW_TYPE_ELEVATION_GRAPH = 18;
    private static final int VIEW_TYPE_HTML = 19;
    private static final int VIEW_TYPE_RATING = 20;
    private static final int VIEW_TYPE_HIDDEN = 21;
    private static final int VIEW_TYPE_FOREIGN_LIST = 22;
    private static final int VIEW_TYPE_SEGMENTED_FIELD = 23;
    private static final int VIEW_TYPE_AUDIO_FILE = 24;
    private static final int VIEW_TYPE_TAB = 25;
    private static final int VIEW_TYPE_VIDEO_FILE = 26;
    private static final int VIEW_TYPE_RECORDE_AUDIO = 27;
    private static final int VIEW_TYPE_VIDEO_RECORD_FILE = 28;


    /**
     * Backing list of all rows, hidden ones included. It stays null until the first addRow, insert
     * or setRows call, and the methods that read it treat null as empty.
     */
    private List<VSLRow> data;

    /**
     * Appends a row at the end of the backing list, creating the list on first use. A tab row that
     * contains a mandatory child is expanded first and its children's visibility refreshed, so
     * those children are not hidden when shown; insertRowBefore, insertRowAfter and setRows do not
     * do this.
     */
    public void addRow(VSLRow row) {
        if (data == null) {
            data = new ArrayList<>();
        }

        if (row instanceof VSLTabRow) {
            VSLTabRow tabRow = (VSLTabRow) row;
            if (tabRow.containsAMandatoryChild()) {
                tabRow.setExpanded(true);
                tabRow.updateChildrenVisibility();
            }
        }

        data.add(row);

        // The visible position of the new row is never computed, so the whole list is refreshed
        // instead of a single insert being reported.
        notifyDataSetChanged();
    }

    /**
     * Inserts row just before the first row equal to rowName, found with indexOf and so by equals.
     * For [A, B, C] with anchor B, index is 1 and the list becomes [A, X, B, C]; an absent anchor
     * makes this an append. When the backing list is still null, the anchor is ignored and row
     * becomes the only entry.
     */
    public void insertRowBefore(VSLRow row, VSLRow rowName) {
        if (data == null) {
            data = new ArrayList<>();
            data.add(row);
        } else {
            int index = data.indexOf(rowName);
            if (index >= 0) {
                data.add(index, row);
            } else {
                data.add(row);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Same lookup as insertRowBefore, but the row goes one slot after the anchor. For [A, B, C]
     * with anchor C, index is 2 and add(3, X) appends, which is valid because index + 1 never
     * exceeds the size.
     */
    public void insertRowAfter(VSLRow row, VSLRow rowName) {
        if (data == null) {
            data = new ArrayList<>();
            data.add(row);
        } else {
            int index = data.indexOf(rowName);
            if (index >= 0) {
                data.add(index + 1, row);
            } else {
                data.add(row);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Removes the first row equal to row; the refresh is sent even when nothing matched. A null
     * backing list makes this a no-op.
     */
    public void removeRow(VSLRow row) {
        if (data != null) {
            data.remove(row);
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the backing list but keeps the same list instance for later adds.
     */
    public void removeAllRows() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces every row with the contents of rows, which must be non-null since addAll reads it.
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * are not seen without another call.
     */
    public void setRows(List<VSLRow> rows) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.clear();
        data.addAll(rows);

        notifyDataSetChanged();
    }

    /**
     * Returns a fresh list holding only the visible rows, so hidden rows are left out and edits to
     * the result do not reach the adapter.
     */
    public List<VSLRow> getRows() {
        return getVisibleData();
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the item view itself. The
     * holder stays null for a viewType with no case, so every constant getItemViewType returns
     * needs one here.
     */
    @Override
    public VSLRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        VSLRowViewHolder holder = null;
        View itemView;

        switch (viewType) {
            case VIEW_TYPE_ACTION_ROW:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_action_row, parent, false);
                holder = new VSLActionRowViewHolder(itemView);
                break;

            case VIEW_TYPE_SECTION_ROW:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_section_row, parent, false);
                holder = new VSLSectionRowViewHolder(itemView);
                break;

            case VIEW_TYPE_LOADING_ROW:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_loading_row, parent, false);
                holder = new VSLLoadingRowViewHolder(itemView);
                break;

            case VIEW_TYPE_EMPTY_SECTION_ROW:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_empty_section_row, parent, false);
                holder = new VSLEmptySectionRowViewHolder(itemView);
                break;

            case VIEW_TYPE_TEXT_INPUT_ROW:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_text_input_row, parent, false);
                holder = new VSLTextInputRowViewHolder(itemView);
                break;

            case VIEW_TYPE_FOREIGN_LIST:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_foreign_list_row, parent, false);
                holder = new VSLForeignListRowViewHolder(itemView);
                break;

            case VIEW_TYPE_SEGMENTED_FIELD:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_segmented_field_row, parent, false);
                holder = new VSLSegmentedFieldViewHolder(itemView);
                break;

            case VIEW_TYPE_COLOR_SELECTOR_ROW:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_color_selector_row, parent, false);
                holder = new VSLColorSelectorRowViewHolder(itemView);
                break;

            case VIEW_TYPE_MULTILINE_TEXT_INPUT_ROW:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_multiline_text_input_row, parent, false);
                holder = new VSLMultilineTextInputRowViewHolder(itemView);
                break;

            case VIEW_TYPE_DATE_PICKER_ROW:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_date_picker_row, parent, false);
                holder = new VSLDatePickerRowViewHolder(itemView);
                break;

            case VIEW_TYPE_IMAGE_GALLERY:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_image_gallery_row, parent, false);
                holder = new VSLImageGalleryRowViewHolder(itemView);
                break;

            case VIEW_TYPE_SINGLE_SELECTOR:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_single_selector_row, parent, false);
                holder = new VSLSingleSelectorRowViewHolder(itemView);
                break;

            case VIEW_TYPE_MULTI_SELECTOR:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_multi_selector_row, parent, false);
                holder = new VSLMultiSelectorRowViewHolder(itemView);
                break;

            case VIEW_TYPE_UI_HOOK:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_form_ui_hook_row, parent, false);
                holder = new VSLFormUIHookRowViewHolder(itemView);
                break;

            case VIEW_TYPE_LABEL:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_label_row, parent, false);
                holder = new VSLLabelViewHolder(itemView);
                break;

            case VIEW_TYPE_TOGGLE_BUTTON:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_toggle_button_row, parent, false);
                holder = new VSLToggleButtonRowViewHolder(itemView);
                break;

            case VIEW_TYPE_SWITCH:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_switch_row, parent, false);
                holder = new VSLSwitchRowViewHolder(itemView);
                break;

            case VIEW_TYPE_BUTTON:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_button_row, parent, false);
                holder = new VSLButtonRowViewHolder(itemView);
                break;

            case VIEW_TYPE_SLIDER:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_slider_row, parent, false);
                holder = new VSLSliderRowViewHolder(itemView);
                break;

            case VIEW_TYPE_ELEVATION_GRAPH:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(com.zaltavik.ondago.R.layout.vsl_elevation_graph_row, parent, false);
                holder = new VSLElevationGraphRowViewHolder(itemView);
                break;

            case VIEW_TYPE_HTML:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vsl_html_row, parent, false);
                // The HTML and tab holders are the only ones given this adapter; the tab holder
                // also receives the parent's context.
                holder = new VSLHtmlRowViewHolder(itemView, this);
                break;

            case VIEW_TYPE_RATING:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vsl_rating_row, parent, false);
                holder = new VSLRatingRowViewHolder(itemView);
                break;

            case VIEW_TYPE_HIDDEN:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vsl_hidden_row, parent, false);
                holder = new VSLHiddenRowViewHolder(itemView);
                break;

            case VIEW_TYPE_AUDIO_FILE:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vsl_audio_file_row, parent, false);
                holder = new VSLAudioFileRowViewHolder(itemView);
                break;

            case VIEW_TYPE_RECORDE_AUDIO:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vsl_audio_recording_row, parent, false);
                holder = new VSLRecordAudioViewHolder(itemView);
                break;

            case VIEW_TYPE_TAB:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vsl_tab_row, parent, false);
                holder = new VSLTabRowViewHolder(itemView, this, parent.getContext());
                break;

            case VIEW_TYPE_VIDEO_FILE:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vsl_video_file_row, parent, false);
                holder = new VSLVideoFileRowViewHolder(itemView);
                break;

            case VIEW_TYPE_VIDEO_RECORD_FILE:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.vsl_video_record_row, parent, false);
                holder = new VSLVideoRecordGalleryRowViewHolder(itemView);
                break;
        }

        return holder;
    }

    /**
     * Rebuilds the visible list and binds the row at position. The size check skips binding when
     * position falls outside the visible rows, for example after a row's visibility changed
     * without a notify. Form rows go through executeBind so the validity background and state
     * listener are set before bind.
     */
    @Override
    public void onBindViewHolder(@NonNull VSLRowViewHolder holder, int position) {
        List<VSLRow> currentData = getVisibleData();
        if (position < currentData.size()) {
            VSLRow row = currentData.get(position);
            if (row instanceof VSLFormRow) {
                holder.executeBind(row);
            } else {
                holder.bind(row);
            }
        }
    }

    /**
     * Before a holder is reused for another row, stopAudio is called on audio file holders and
     * reset on record audio holders, so they start fresh for the next row.
     */
    @Override
    public void onViewRecycled(VSLRowViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof VSLAudioFileRowViewHolder) {
            ((VSLAudioFileRowViewHolder) holder).stopAudio();
        }
        if (holder instanceof VSLRecordAudioViewHolder) {
            ((VSLRecordAudioViewHolder) holder).reset();
        }
    }

    /**
     * Record audio holders are also reset when they leave the window, not only when recycled;
     * audio file holders get no call here.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull VSLRowViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof VSLRecordAudioViewHolder) {
            ((VSLRecordAudioViewHolder) holder).reset();
        }
    }

    /**
     * Counts visible rows only; the list is filtered anew on each call, so the cost grows with the
     * backing list size.
     */
    @Override
    public int getItemCount() {
        return getVisibleData().size();
    }

    /**
     * Picks the view type with an instanceof chain in which the first match wins, so if one row
     * class extends another, the subclass test must come earlier. A VSLTextInputRow gives 5, which
     * onCreateViewHolder turns into the vsl_text_input_row layout.
     */
    @Override
    public int getItemViewType(int position) {
        VSLRow row = getVisibleData().get(position);

        // A row class matching no branch keeps this value, which RecyclerView.Adapter returns as
        // 0.
        int returnValue = super.getItemViewType(position);

        if (row instanceof VSLActionRow) {
            returnValue = VIEW_TYPE_ACTION_ROW;
        } else if (row instanceof VSLSectionRow) {
            returnValue = VIEW_TYPE_SECTION_ROW;
        } else if (row instanceof VSLEmptySectionRow) {
            returnValue = VIEW_TYPE_EMPTY_SECTION_ROW;
        } else if (row instanceof VSLLoadingRow) {
            returnValue = VIEW_TYPE_LOADING_ROW;
        } else if (row instanceof VSLTextInputRow) {
            returnValue = VIEW_TYPE_TEXT_INPUT_ROW;
        } else if (row instanceof VSLColorSelectorRow) {
            returnValue = VIEW_TYPE_COLOR_SELECTOR_ROW;
        } else if (row instanceof VSLMultilineTextInputRow) {
            returnValue = VIEW_TYPE_MULTILINE_TEXT_INPUT_ROW;
        } else if (row instanceof VSLDatePickerRow) {
            returnValue = VIEW_TYPE_DATE_PICKER_ROW;
        } else if (row instanceof VSLImageGalleryRow) {
            returnValue = VIEW_TYPE_IMAGE_GALLERY;
        } else if (row instanceof VSLSingleSelectorRow) {
            returnValue = VIEW_TYPE_SINGLE_SELECTOR;
        } else if (row instanceof VSLMultiSelectorRow) {
            returnValue = VIEW_TYPE_MULTI_SELECTOR;
        } else if (row instanceof VSLFormUIHookRow) {
            returnValue = VIEW_TYPE_UI_HOOK;
        } else if (row instanceof VSLSegmentedFieldRow) {
            returnValue = VIEW_TYPE_SEGMENTED_FIELD;
        } else if (row instanceof VSLLabelRow) {
            returnValue = VIEW_TYPE_LABEL;
        } else if (row instanceof VSLToggleButtonRow) {
            returnValue = VIEW_TYPE_TOGGLE_BUTTON;
        } else if (row instanceof VSLSwitchRow) {
            returnValue = VIEW_TYPE_SWITCH;
        } else if (row instanceof VSLButtonRow) {
            returnValue = VIEW_TYPE_BUTTON;
        } else if (row instanceof VSLSliderRow) {
            returnValue = VIEW_TYPE_SLIDER;
        } else if (row instanceof VSLElevationGraphRow) {
            returnValue = VIEW_TYPE_ELEVATION_GRAPH;
        } else if (row instanceof VSLHtmlRow) {
            returnValue = VIEW_TYPE_HTML;
        } else if (row instanceof VSLRatingRow) {
            returnValue = VIEW_TYPE_RATING;
        } else if (row instanceof VSLHiddenRow) {
            returnValue = VIEW_TYPE_HIDDEN;
        } else if (row instanceof VSLForeignListRow) {
            returnValue = VIEW_TYPE_FOREIGN_LIST;
        } else if (row instanceof VSLAudioFileRow) {
            returnValue = VIEW_TYPE_AUDIO_FILE;
        } else if (row instanceof VSLTabRow) {
            returnValue = VIEW_TYPE_TAB;
        } else if (row instanceof VSLVideoFileRow) {
            returnValue = VIEW_TYPE_VIDEO_FILE;
        }

        else if (row instanceof VSLRecordAudioRow) {
            returnValue = VIEW_TYPE_RECORDE_AUDIO;
        }

        else if (row instanceof VSLVideoRecordGalleryRow) {
            returnValue = VIEW_TYPE_VIDEO_RECORD_FILE;
        }

        return returnValue;
    }

    /**
     * Filters the backing list into a new list in the same order; a null backing list gives an
     * empty one. For [A visible, B hidden, C visible] the result is [A, C], so position 1 means C.
     */
    private List<VSLRow> getVisibleData() {
        List<VSLRow> visibleData = new ArrayList<>();

        if (data != null) {
            for (VSLRow row : data) {
                if (row.isVisible()) {
                    visibleData.add(row);
                }
            }
        }

        return visibleData;
    }

    /**
     * Base for every row holder: subclasses find their views in the constructor and fill them in
     * bind, while executeBind adds the validity display for form rows.
     */
    public static abstract class VSLRowViewHolder<T extends VSLRow> extends RecyclerView.ViewHolder {
        /**
         * The form row this holder was last bound to. State listeners compare against it so
         * callbacks from rows bound earlier do not repaint a holder now showing another row.
         */
        protected VSLFormRow boundFormRow;

        public VSLRowViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Requires row to be a VSLFormRow, since it is cast without a check. It records the row as
         * bound, installs a state listener, paints the current validity at once, and only then
         * calls bind. The listener stays on the row after the holder moves on, which is why it
         * checks boundFormRow.
         */
        protected void executeBind(final T row){

            final VSLFormRow formRow = (VSLFormRow) row;
            boundFormRow = formRow;
            formRow.setOnStateChangedListener(new VSLFormRow.OnStateChangedListener() {
                @Override
                public void onStateChanged(Object sender, boolean isValid, VSLFormRow row) {
                    // Example: the holder shows R1, then is reused for R2; a later state change on
                    // R1 finds boundFormRow == R2 and does nothing.
                    if (boundFormRow == formRow) {
                        setBackgroundValid(isValid);
                    }
                }
            });
            setBackgroundValid(formRow.isValid());
            bind(row);
        }

        /**
         * Appends markup for a coloured asterisk to the current text and parses the whole string
         * as HTML. Because the text is read through toString, any styling already on it is
         * dropped, and calling this twice on the same view adds a second asterisk.
         */
        public void addMandatoryCharactere(TextView textView) {
            String s = textView.getText().toString();
            s = s + "</font><font color=#cc0029>*</font>";
            textView.setText(Html.fromHtml(s));
        }

        /**
         * An invalid row gets the vsl_invalid_row drawable; a valid one gets no background at all,
         * which also removes any background the item view had before.
         */
        private void setBackgroundValid(boolean isValid) {
            if (!isValid) {
                itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.vsl_invalid_row));
            } else {
                itemView.setBackground(null);
            }
        }

        /**
         * Fills the views from row. Holders are reused across rows, so each implementation must
         * set every view property it changes on every path, as the section holder does by hiding
         * its action button when there is no action.
         */
        protected abstract void bind(T row);
    }

    /**
     * Whole item view navigates to the row's action URL when tapped.
     */
    public static class VSLActionRowViewHolder extends VSLRowViewHolder<VSLActionRow> {
        private TextView labelTextView;

        public VSLActionRowViewHolder(View itemView) {
            super(itemView);

            labelTextView = itemView.findViewById(com.zaltavik.ondago.R.id.label_text_view);
        }

        @Override
        protected void bind(final VSLActionRow row) {
            labelTextView.setText(row.getLabel());
            // A new listener replaces the one from any row bound earlier. The URL is read at tap
            // time, and a null URL makes the tap do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.getActionUrl() != null) {
                        OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToURL(new NetworkUrl(row.getActionUrl()));
                    }
                }
            });
        }
    }

    /**
     * Section header with the label in upper case and an action button only when the row has both
     * an icon and an action URL.
     */
    public static class VSLSectionRowViewHolder extends VSLRowViewHolder<VSLSectionRow> {
        private TextView labelTextView;
        private ImageButton actionButton;

        public VSLSectionRowViewHolder(View itemView) {
            super(itemView);

            labelTextView = itemView.findViewById(com.zaltavik.ondago.R.id.label_text_view);
            actionButton = itemView.findViewById(com.zaltavik.ondago.R.id.action_button);
        }

        @Override
        protected void bind(final VSLSectionRow row) {
            // toUpperCase without a locale uses the device's default locale; a null label clears
            // the text.
            labelTextView.setText(row.getLabel() != null ? row.getLabel().toUpperCase() : null);
            if (row.getActionIcon() != null && row.getActionUrl() != null) {
                actionButton.setVisibility(View.VISIBLE);
                // The icon must be a GenericBitmapImpl, since it is cast to reach getDrawable.
                actionButton.setImageDrawable(((GenericBitmapImpl) row.getActionIcon()).getDrawable());
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (row.getActionUrl() != null) {
                            OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToURL(new NetworkUrl(row.getActionUrl()));
                        }
                    }
                });
            } else {
                // GONE also frees the button's layout space; it is needed because a reused holder
                // may still show the button from an earlier row.
                actionButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The inflated layout is shown as is, and bind has nothing to set.
     */
    public static class VSLLoadingRowViewHolder extends VSLRowViewHolder<VSLLoadingRow> {
        public VSLLoadingRowViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void bind(final VSLLoadingRow row) {
        }
    }

    public static class VSLEmptySectionRowViewHolder extends VSLRowViewHolder<VSLEmptySectionRow> {
        private TextView messageTextView;

        public VSLEmptySectionRowViewHolder(View itemView) {
            super(itemView);

            messageTextView = itemView.findViewById(com.zaltavik.ondago.R.id.message_text_view);
        }

        @Override
        protected void bind(final VSLEmptySectionRow row) {
            messageTextView.setText(row.getMessage());
        }
    }

}
