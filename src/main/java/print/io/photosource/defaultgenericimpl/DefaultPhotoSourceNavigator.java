/*
 * Drives one photo source's grid. showPreview builds the grid over the navigator's item list, and
 * loadMedia fetches pages through onLoadMedia via ViewUtils.runInBackground, then merges them on
 * the UI thread. The shared state is the folder path, the current page, the more-media flag, the
 * loading flag and the generation counter. Clicks, scrolling, back and reload all go through
 * loadMedia, and each merge ends in updateSelectedPhotos, which syncs the selection marks with the
 * holder and sets the select-all button. updateSelectedPhotos uses the adapter, so showPreview
 * must run first.
 */
package print.io.photosource.defaultgenericimpl;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.beans.GenericPhoto;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.PhotoSourceNavigatorHolder.SelectionButtonMode;
import print.io.photosource.defaultgenericimpl.items.BackItem;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Item;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.piopublic.PhotoData;

import unnamed.ViewUtils;

/**
 * Grid navigator: the top level lists what onLoadMedia gives for a null folder; a picked folder
 * is opened below a back item. Pages are numbered from 0 and the next one is loaded when the
 * grid is scrolled to its end while the last page said more media follows.
 */
public abstract class DefaultPhotoSourceNavigator<T extends PhotoSource> implements PhotoSourceNavigator<T> {

	/**
	 * A null item list adds nothing, and hasMoreMedia decides whether scrolling to the end asks
	 * for the next page.
	 */
	public interface LoadMediaResult {
		List<? extends Item> getItems();

		boolean hasMoreMedia();

		/**
		 * @return a message to show the user, or null.
		 */
		String getMessage();
	}

	private static final int ITEMS_PER_PAGE = 20;

	protected final T photoSource;
	protected final FragmentActivity activity;
	/**
	 * Folders opened from the top level, innermost last; an empty path means the top level.
	 */
	protected final List<Folder> folderPath = new ArrayList<Folder>();
	protected boolean isPaused;

	private final PhotoSourceNavigatorHolder holder;
	private final List<Item> items = new ArrayList<Item>();
	private DefaultPhotoSourceAdapter<T> adapter;
	private SelectionButtonMode selectionButtonMode;
	/**
	 * Number of the last page merged; a next-page request asks for page + 1.
	 */
	private int page;
	private boolean hasMoreMedia;
	/**
	 * True from a request's start until its current-generation result is merged, so the scroll
	 * listener cannot start a second next-page load.
	 */
	private boolean loading;
	/**
	 * Raised whenever the folder shown changes, so a result that arrives for an earlier one is
	 * dropped.
	 */
	private int generation;

	public DefaultPhotoSourceNavigator(T photoSource, PhotoSourceNavigatorHolder holder) {
		this.photoSource = photoSource;
		this.holder = holder;
		this.activity = holder.getActivity();
	}

	/**
	 * Runs on a background thread and may block.
	 *
	 * @param folder the folder to list, null for the top level
	 */
	protected abstract LoadMediaResult onLoadMedia(Folder folder, int page, int itemsPerPage);

	protected BackItem createBackItem() {
		return new BackItem();
	}

	protected PhotoData createPhotoData(Photo photo) {
		// The last argument is true only for URLs starting with "http", which also covers "https".
		return new PhotoData(photo.getImageUrl(), photo.getThumbnailUrl(), photo.getWidth(), photo.getHeight(), photo.getImageUrl().startsWith("http"));
	}

	private Folder getCurrentFolder() {
		// Null at the top level, which onLoadMedia takes to mean the root listing.
		return folderPath.isEmpty() ? null : folderPath.get(folderPath.size() - 1);
	}

	private void loadMedia(final boolean nextPage) {
		final Folder folder = getCurrentFolder();
		// A fresh load restarts at page 0 and raises generation, which makes any result still in
		// flight stale. A next-page load keeps the generation. Example: page 2 is shown and a
		// scroll asks for page 3 at generation 5; a folder click then makes generation 6, and the
		// page-3 result is dropped.
		final int requestPage = nextPage ? page + 1 : 0;
		final int requestGeneration = nextPage ? generation : ++generation;
		loading = true;
		holder.showProgressDialog();
		ViewUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				// folder and requestPage were captured on the UI thread, so clicks made meanwhile
				// don't change what this call lists.
				final LoadMediaResult result = onLoadMedia(folder, requestPage, ITEMS_PER_PAGE);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Dismissed for stale results too, since every request showed the dialog.
						holder.dismissProgressDialog();
						if (requestGeneration != generation) {
							return;
						}
						loading = false;
						// A fresh load replaces the list; inside a folder the back item goes in
						// first, so it stays at position 0.
						if (!nextPage) {
							items.clear();
							if (folder != null) {
								items.add(createBackItem());
							}
						}
						page = requestPage;
						hasMoreMedia = result.hasMoreMedia();
						if (result.getItems() != null) {
							items.addAll(result.getItems());
						}
						if (result.getMessage() != null) {
							holder.showInformationDialog(result.getMessage());
						}
						// Marks the newly added photos from the holder's selection and refreshes
						// the grid and the select-all button.
						updateSelectedPhotos();
						holder.onPreviewChanged();
					}
				});
			}
		});
	}

	/**
	 * Starts again from the top level; a source that has lost its login asks for it first.
	 */
	protected void reloadNavigator() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing the path makes this load, or the one after login, list the top level.
				folderPath.clear();
				if (photoSource.isAuthorized(activity)) {
					loadMedia(false);
					return;
				}
				// Raising the generation drops any result still on its way, and the grid stays
				// empty while the login runs.
				generation++;
				items.clear();
				updateSelectedPhotos();
				holder.onPreviewChanged();
				// Only a successful login reloads; after a cancelled or failed one the grid stays
				// empty.
				photoSource.login(activity, new PhotoSource.AuthorizationCompleteCallback() {
					@Override
					public void call(boolean cancelled, boolean success, String error) {
						if (success) {
							// The login callback may arrive on another thread, so the load is
							// posted to the UI thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadMedia(false);
								}
							});
						}
					}
				});
			}
		});
	}

	private void onItemClick(Item item) {
		if (item instanceof BackItem) {
			onNavigateBack();
		} else if (item instanceof Folder) {
			folderPath.add((Folder) item);
			loadMedia(false);
		} else if (item instanceof Photo) {
			Photo photo = (Photo) item;
			// Toggles the photo: a selected photo is removed from the holder's selection, an
			// unselected one is offered to it.
			if (photo.isSelected()) {
				holder.onPhotoUnselected(photo.getImageUrl());
			} else {
				holder.onPhotoSelected(createPhotoData(photo));
			}
			// Positions come back from the holder rather than being set here, so any renumbering
			// the holder does shows up.
			updateSelectedPhotos();
		}
	}

	@Override
	public void showPreview(ViewGroup container) {
		// The cell size serves as both the column width and the smallest bitmap side for
		// thumbnails.
		int cellSize = activity.getResources().getDimensionPixelSize(R.dimen.photosource_grid_cell);
		adapter = new DefaultPhotoSourceAdapter<T>(activity, photoSource, holder, items, cellSize);
		GridView gridView = new GridView(activity);
		gridView.setColumnWidth(cellSize);
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index straight into items because the adapter shows the same list.
				DefaultPhotoSourceNavigator.this.onItemClick(items.get(position));
			}
		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires once the last cell is visible, for example first 12 + 8 visible >= 20
				// total; the loading flag keeps repeated scroll events from stacking requests.
				if (hasMoreMedia && !loading && firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadMedia(true);
				}
			}
		});
		container.addView(gridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loadMedia(false);
	}

	@Override
	public void pause() {
		isPaused = true;
	}

	@Override
	public void resume() {
		isPaused = false;
	}

	@Override
	public boolean hasPrintableMedia() {
		// Anything but the back item counts, folders included, so a folder holding only its back
		// item yields false.
		for (Item item : items) {
			if (!(item instanceof BackItem)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void updateSelectedPhotos() {
		List<PhotoData> selectedPhotos = holder.getSelectedPhotos();
		boolean hasPhotos = false;
		boolean allSelected = true;
		for (Item item : items) {
			if (item instanceof Photo) {
				Photo photo = (Photo) item;
				// Cast to GenericPhoto to read the selection index; a photo not in the selection
				// gets -1.
				GenericPhoto selectedPhoto = (GenericPhoto) PhotoData.findByImageUrl(selectedPhotos, photo.getImageUrl());
				photo.setIndexOfPhoto(selectedPhoto == null ? -1 : selectedPhoto.getIndexOfPhoto());
				hasPhotos = true;
				// Stays true only when every photo shown is selected.
				allSelected &= photo.isSelected();
			}
		}
		adapter.notifyDataSetChanged();
		// With no photos the mode is NONE. For example, 3 photos with 2 selected gives SELECT_ALL,
		// and all 3 selected gives DESELECT_ALL.
		selectionButtonMode = !hasPhotos ? SelectionButtonMode.NONE : allSelected ? SelectionButtonMode.DESELECT_ALL : SelectionButtonMode.SELECT_ALL;
		holder.setSelectionButtonMode(selectionButtonMode);
	}

	@Override
	public boolean onNavigateBack() {
		// At the top level there is nothing to pop, so the caller handles back itself.
		if (folderPath.isEmpty()) {
			return false;
		}
		folderPath.remove(folderPath.size() - 1);
		loadMedia(false);
		return true;
	}

	/**
	 * Selects every shown photo until the holder takes no more, or deselects them all when all
	 * are selected.
	 */
	@Override
	public void selectionButtonOnClick() {
		boolean deselect = selectionButtonMode == SelectionButtonMode.DESELECT_ALL;
		for (Item item : items) {
			// Touches only photos not yet in the target state: unselected ones when selecting,
			// selected ones when deselecting.
			if (item instanceof Photo && ((Photo) item).isSelected() == deselect) {
				Photo photo = (Photo) item;
				if (deselect) {
					holder.onPhotoUnselected(photo.getImageUrl());
				} else if (holder.onPhotoSelected(createPhotoData(photo)) == -1) {
					break;
				}
			}
		}
		updateSelectedPhotos();
	}

}
