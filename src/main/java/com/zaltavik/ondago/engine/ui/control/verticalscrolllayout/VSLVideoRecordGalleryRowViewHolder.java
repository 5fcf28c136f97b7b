/*
 * Binds a video gallery form row: a label plus a video gallery view whose add and remove touches
 * are passed to listeners the row supplies. bind also hands the row an object through which
 * row-side code can drive the gallery. That object can add, remove or select a video and show or
 * hide progress. So control flows from the view to the row through the listeners, and from the row
 * back to the view through that object.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.view.View;
import android.widget.TextView;

import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.file.FileSystemImpl;
import com.zaltavik.ondago.engine.file.GenericFileImpl;
import com.zaltavik.ondago.engine.ui.control.view.videogallery.VideoRecordGalleryView;

public class VSLVideoRecordGalleryRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLVideoRecordGalleryRow> {

    private FileSystemImpl fileSystem;

    private TextView nameLabel;
    private VideoRecordGalleryView videoGallery;

    public VSLVideoRecordGalleryRowViewHolder(View itemView) {
        super(itemView);

        this.fileSystem = new FileSystemImpl(OndagoApplication.sharedInstance().getApplicationContext());

        nameLabel = itemView.findViewById(R.id.name_label);

        videoGallery = itemView.findViewById(R.id.video_gallery);
    }

    @Override
    protected void bind(final VSLVideoRecordGalleryRow row) {
        String labelText = row.getLabel();

        // A video is added only when the row value has a non-empty URL; it is wrapped as a file
        // built from that URL.
        if (row.getValue() != null && row.getValue().getUrl() != null && !row.getValue().getUrl().equals("")) {
            videoGallery.addVideo(new GenericFileImpl( row.getValue().getUrl()));
        }

        // With no label the label view is hidden, and the mandatory mark is added only when a
        // label exists.
        if (labelText != null) {
            nameLabel.setText(labelText);

            if (row.isMandatory()) {
                addMandatoryCharactere(nameLabel);
            }

            nameLabel.setVisibility(View.VISIBLE);
        } else {
            nameLabel.setVisibility(View.GONE);
        }

        videoGallery.reset();

        // The add and remove permissions are read from the row again on every bind.
        videoGallery.setCanAdd(row.isCanAdd());
        videoGallery.setCanRemove(row.isCanRemove());

        videoGallery.setOnAddListener(
            new VideoRecordGalleryView.OnAddListener() {
                @Override
                public void handleAddTouched() {
                    // A touch is forwarded only when the row has a listener; otherwise it does
                    // nothing.
                    if (row.getOnAddButtonListener() != null) {
                        row.getOnAddButtonListener().handleAddButtonTouched();
                    }
                }
            }
        );

        videoGallery.setOnRemoveListener(
            new VideoRecordGalleryView.OnRemoveListener() {
                @Override
                public void handleRemoveTouched(int index) {
                    // The index of the touched video is passed to the row unchanged.
                    if (row.getOnRemoveButtonListener() != null) {
                        row.getOnRemoveButtonListener().handleRemoveButtonTouched(index);
                    }
                }
            }
        );

        // Gives the row a handle on this holder's gallery view, so row-side code can update the
        // gallery directly.
        row.setVslVideoRecordGallery(new VSLVideoRecordGalleryRow.VSLVideoRecordGallery() {
            @Override
            public void addVideo(GenericFile video) {
                videoGallery.addVideo(video);
            }

            @Override
            public void removeVideo() {
                // Removing a video from the gallery also clears the row's value.
                videoGallery.removeVideo();
                row.setValue(null);
            }

            @Override
            public void selectVideo(int index) {
                videoGallery.selecVideo(index);
            }

            @Override
            public void showProgress(double progression) {
                videoGallery.showProgress(progression);
            }

            @Override
            public void hideProgress() {
                videoGallery.hideProgress();
            }
        });
    }
}
