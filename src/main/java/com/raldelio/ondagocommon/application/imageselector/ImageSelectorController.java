package com.raldelio.ondagocommon.application.imageselector;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

import java.util.List;

/**
 * Controller for a component that allows the user to select an image from a list.
 */
public class ImageSelectorController {
	private final ImageSelectorView view;
	private final NavigationManager navigationManager;
	private final ResourceManager resourceManager;
	private final GenericBitmapFactory bitmapFactory;

	/**
	 * Exposes the controls needed by this controller.
	 */
	public interface ImageSelectorView {
		LabelControl selectAnImageTitle();
		ListControl<GenericBitmap> imageList();
		ButtonControl selectButton();
		ButtonControl cancelButton();
		AlertWithOkButtonControl errorAlert();
	}

	/**
	 * Constructor.
	 *
	 * @param view The UI for this controller.
	 * @param navigationManager A NavigationManager instance.
	 * @param resourceManager A ResourceManager instance.
	 * @param bitmapFactory A GenericBitmapFactory instance.
	 */
	public ImageSelectorController(ImageSelectorView view, NavigationManager navigationManager, ResourceManager resourceManager, GenericBitmapFactory bitmapFactory) {
		this.view = view;
		this.navigationManager = navigationManager;
		this.resourceManager = resourceManager;
		this.bitmapFactory = bitmapFactory;
	}

	/**
	 * This method should only be called once, after the controller instantiation. It loads
	 * the selected image set, and populates the list with it. If a previous selected image
	 * is specified (by its id), the corresponding cell is selected.
	 *
	 * @param imageSet The image set to use, which is used by the {@link GenericBitmapFactory}
	 *  to load the correct images.
	 * @param previouslySelectedImageId The id of the previously selected image if one was
	 *  selected; can be null if nothing was previously selected.
	 */
	public void setup(GenericBitmapFactory.ImageSet imageSet, String previouslySelectedImageId) {
		view.selectAnImageTitle().setText(resourceManager.getString(ImageSelectorResources.SELEC_AN_IMAGE));

		// This same list feeds the rows and the id search in selectImage, so the index found there
		// is the row index.
		List<GenericBitmap> bitmapList = bitmapFactory.loadImageSet(imageSet);
		view.imageList().setData(bitmapList);
		view.imageList().setListControlCellControllerProvider(new ListControl.ListControlCellControllerProvider<GenericBitmap>() {
			@Override
			public ListControl.ListControlCellController<GenericBitmap, ?> chooseController(GenericBitmap data) {
				// Every row uses the same kind of controller; a new one is returned on each
				// request.
				return new ImageSelectorCellController();
			}
		});
		view.imageList().setListControlCellDefinitionProvider(new ListControl.ListControlCellDefinitionProvider<GenericBitmap>() {
			@Override
			public ListControl.ListControlCellDefinition chooseCellDefinition(GenericBitmap data, List<ListControl.ListControlCellDefinition> templates) {
				// Only the first template is ever used, so the view must supply at least one or
				// get(0) throws.
				return templates.get(0);
			}
		});

		view.selectButton().setTitle(resourceManager.getString(ImageSelectorResources.SELECT_BUTTON));
		view.selectButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				handleSelectButtonClicked();
			}
		});

		view.cancelButton().setTitle(resourceManager.getString(ImageSelectorResources.CANCEL_BUTTON));
		view.cancelButton().setClickListener(new ButtonControl.OnClickListener() {
			@Override
			public void onClick(ButtonControl button) {
				handleCancelButtonClicked();
			}
		});

		// if there is a previously selected image, select its row
		selectImage(previouslySelectedImageId, bitmapList);
	}

	/**
	 * Selects the first row whose bitmap id equals the given id. A null id passes -1 instead. An
	 * id with no match leaves the current selection unchanged.
	 */
	private void selectImage(String previouslySelectedImageId, List<GenericBitmap> bitmapList) {
		if (previouslySelectedImageId != null) {
			for(int i=0; i<bitmapList.size(); i++) {
				GenericBitmap bitmap = bitmapList.get(i);
				// Calling equals on the known non-null id lets a bitmap with a null id simply not
				// match.
				if (previouslySelectedImageId.equals(bitmap.getId())) {
					view.imageList().selectRow(i);
					return;
				}
			}
		} else {
			view.imageList().selectRow(-1);
		}
	}

	private void handleSelectButtonClicked() {
		GenericBitmap selectedData = view.imageList().getSelectedData();
		// Without a selection the screen stays open and shows the error, so Select never returns
		// null.
		if (selectedData == null) {
			view.errorAlert().show(
					resourceManager.getString(ImageSelectorResources.ERROR_MUST_SELECT_ONE_TITLE),
					resourceManager.getString(ImageSelectorResources.ERROR_MUST_SELECT_ONE_MESSAGE)
			);
		} else {
			navigationManager.navigateBack(selectedData);
		}
	}

	private void handleCancelButtonClicked() {
		// Cancel returns null, which is how the caller tells "nothing chosen" apart from a chosen
		// bitmap.
		navigationManager.navigateBack(null);
	}
}
