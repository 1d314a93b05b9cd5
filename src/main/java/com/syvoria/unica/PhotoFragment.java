/*
 * Shows a swipeable set of photos, one ViewPager page per 1-based row id, each read from a base64
 * text file in AppState.photoDir and requested from the server when the file is missing. Selecting
 * a page runs PageChangeListener, which builds the file path with checkPhotoFile. If nothing is on
 * disk and the host reports a connection, it sends an image request through AppState.connect and
 * locks paging. The host then drives the download through startDownload, updateDownloadProgress
 * and refreshCurrentPhoto, or calls showDecodeError on failure, and each finds its page by the
 * row-id tag. State is shared through static fields of TaskFragment and AppState; imageCounter
 * holds the row id of a pending request, and showDecodeError resets it to 0.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvoria.common.CustomPageTransformer;
import com.syvoria.common.DisableViewPager;
import com.syvoria.common.TouchImageView;
import com.syvoria.mytertrais.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PhotoFragment extends Fragment
{
	//***************************************************************************************************
	// INTERFACCIA
	//***************************************************************************************************
	public interface PhotoListener
	{
		/**
		 * Checked before each image request; only ConnectionState.isConnected lets a request go
		 * out, otherwise a toast is shown.
		 */
		ConnectionState connectionState();
		/**
		 * Called by onBackToList before the pager jumps back to page 0.
		 */
		void deleteTempPhotos();
	}

	//***************************************************************************************************
	// VARIABILI GLOBALI
	//***************************************************************************************************
	private PhotoListener     listener;
	/**
	 * Paging is switched off while an image request is pending and switched on again by
	 * refreshCurrentPhoto, by a failed decode, or after recreation when nothing is pending.
	 */
	private DisableViewPager  pager;
	private Handler           handler;
	private int               currentPage;
	/**
	 * Result of the most recent checkPhotoFile call, read right after that call.
	 */
	private boolean           photoExists;
	private TouchImageView    photoView;
	/**
	 * Label that download progress and error text are written to; setPrimaryItem, startDownload,
	 * showDecodeError and instantiateItem each re-point it.
	 */
	private TextView          progressPercentText;
	/**
	 * Path built by the latest checkPhotoFile call; building another page overwrites it.
	 */
	private String            photoPath;
	private TextView          titleView;
	private View              titleDivider;
	/**
	 * zoomVisible gates opening the full-screen view on tap; suppressPageEvent makes
	 * onPageSelected skip the file check and request.
	 */
	private boolean           zoomVisible, suppressPageEvent;
	/**
	 * Saved as "avail" across recreation; while it is set, pages waiting for an image show the
	 * decode error instead of a spinner.
	 */
	private boolean           decodeErrorShown;

	//***************************************************************************************************
	// METODI
	//***************************************************************************************************
	
	// verifico la presenza del file immagine (base64) nella directory di lavoro
	private void checkPhotoFile (int rowId)
	{
		photoExists = false;
		// With a sub id the name joins row and sub id, e.g. row 3 and sub id 0 give photoDir +
		// "3_0_base64.bin"; without one, photoIndex names the file and rowId is not used.
		if (TaskFragment.photoSubId >= 0)
		{
			photoPath = AppState.photoDir + rowId + "_" + TaskFragment.photoSubId + "_base64.bin";
		}
		else
		{
			photoPath = AppState.photoDir + TaskFragment.photoIndex + "_base64.bin";
		}
		if (fileExists(photoPath))
		{
			photoExists = true;
			return;
		}
	}
	
	private boolean fileExists (String path)
	{
		File f = new File (path);
		return f.exists();
	}
	
	public static String readBase64File (String path) throws IOException
	{
		BufferedReader br = new BufferedReader (new FileReader (path));
		StringBuilder sb = new StringBuilder();
		String s;

		// Lines are joined with their terminators dropped, so base64 wrapped over several lines
		// comes back as one unbroken string.
		while (true)
		{
			s = br.readLine();
			if (s == null)
				break;
			sb.append (s);
		}
		br.close();
		
		return sb.toString();
	}
		
	// legge la foto da disco e la decodifica
	private boolean loadPhotoBitmap(String path)
	{
		try
		{
			String b64 = readBase64File (path);
			byte[] bimg = Base64.decode (b64, Base64.DEFAULT);
			// A null result is treated like an I/O failure, so every problem caught here ends in
			// the same false return.
			if (bimg == null)
			{
				throw new IOException ("error Base64.decode");
			}

			// decodeByteArray returns null for bytes it cannot read as an image.
			Bitmap bitmap = BitmapFactory.decodeByteArray (bimg, 0, bimg.length);
			if (bitmap == null)
			{
				throw new IOException ("error BitmapFactory.decodeByteArray");
			}

			photoView.setImageBitmap (bitmap);
			return true;
		}
		catch (IOException exc)
		{
			// On false the caller deletes the file and shows the decode error.
			return false;
		}
	}

	private void showProgress (View rootView, boolean wait)
	{
		TouchImageView thePhoto = rootView.findViewById (R.id.idPhotoToDisplay);
		LinearLayout llPhotoProgress = rootView.findViewById (R.id.llPhotoProgress);
		ProgressBar imageProgress = rootView.findViewById (R.id.pbPhotoProgress);
		// wait true hides the photo and shows the spinner block; false shows the photo and hides
		// the block.
		if (wait == false)
		{
			thePhoto.setVisibility (View.VISIBLE);
			llPhotoProgress.setVisibility (View.GONE);
		}
		else
		{
			thePhoto.setVisibility (View.GONE);
			llPhotoProgress.setVisibility (View.VISIBLE);
			imageProgress.setVisibility (View.VISIBLE);
		}
	}

	private void showWaitingText()
	{
		if (progressPercentText != null)
		{
			progressPercentText.setText (getString (R.string.waitingCapturing));
		}
	}

	private void updateTitle()
	{
		titleView.setText(getString(R.string.barPhoto) + " - " + TaskFragment.message);
	}

	private void loadPhoto (View rootView)
	{
		// The photo is made visible before decoding; on failure showDecodeError hides it again.
		showProgress (rootView, false);
		photoView = rootView.findViewById (R.id.idPhotoToDisplay);
		if (loadPhotoBitmap(photoPath) == false)
		{
			// could not decode because of I/O or other errors
			File f = new File (photoPath);
			// Deleting the unreadable file means the next selection of this page finds no file and
			// requests it from the server again.
			if (f.delete() == false)
			{
				Toast.makeText (getActivity().getApplicationContext(), "Error: cannot delete image file", Toast.LENGTH_SHORT).show();
			}

			showDecodeError (rootView);
			// Re-enables the paging that onPageSelected turned off when it requested this image.
			pager.setPagingEnabled (true);
		}
		else
		{
			decodeErrorShown = false;
			// photoPath is copied now because building other pages can overwrite the field before
			// the tap happens.
			final String path = photoPath;
			photoView.setOnClickListener (new View.OnClickListener()
			{
				public void onClick (View v)
				{
					// The full-screen view opens only while zoomVisible is true, which
					// refreshCurrentPhoto sets once no request is pending.
					if (zoomVisible)
						startActivity (new Intent (getActivity(), FullScreenViewActivity.class).putExtra ("filePath", path));
				}
			});
		}
	}
	
	public DisableViewPager getPager()
	{
		return pager;
	}

	public void onBackToList()
	{
		listener.deleteTempPhotos();
		// Suppressed so the jump to page 0 below does not check for or request photo 1.
		suppressPageEvent = true;
		TaskFragment.photoId = -1;  // nessuna immagine selezionata
		pager.setCurrentItem (0);
	}
	
	public void showDecodeError (View rootView)
	{
		decodeErrorShown = true;
		// Clears the pending-request marker, so instantiateItem stops showing a spinner for that
		// row and refreshCurrentPhoto allows zoom again.
		AppState.connect.imageCounter = 0;
		if (rootView == null)
		{
			// With no view given, the page is found by its row-id tag; if the pager has not built
			// it, only the flags above change.
			rootView = pager.findViewWithTag (TaskFragment.photoId);
			if (rootView == null)
				return;
		}

		TouchImageView thePhoto = rootView.findViewById (R.id.idPhotoToDisplay);
		LinearLayout llPhotoProgress = rootView.findViewById (R.id.llPhotoProgress);
		ProgressBar imageProgress = rootView.findViewById (R.id.pbPhotoProgress);
		progressPercentText = rootView.findViewById (R.id.pbPhotoProgressPercentage);
		
		thePhoto.setVisibility (View.GONE);
		llPhotoProgress.setVisibility (View.VISIBLE);
		// The spinner is hidden but the text stays visible to carry the error message.
		imageProgress.setVisibility (View.GONE);
		progressPercentText.setVisibility (View.VISIBLE);

		progressPercentText.setText (getString (R.string.decodingImageError));
	}
	
	public void updateDownloadProgress (int increase)
	{
		String s;
		int progress;
		
		// Skipped until startDownload has set a positive total; the percent uses integer division,
		// e.g. 500 of 2000 bytes gives 500 * 100 / 2000 = 25%.
		if (TaskFragment.photoBytesTotal > 0)
		{
			TaskFragment.photoBytesReceived += increase;
			progress = (TaskFragment.photoBytesReceived * 100) / TaskFragment.photoBytesTotal;
			s = getString (R.string.downloadImage) + " " + progress + "%";
			if (progressPercentText != null)
				progressPercentText.setText (s);
		}
	}
	
	public void startDownload(int length)
	{
		// The page tagged with TaskFragment.photoId must already exist in the pager, because its
		// label is read straight from it.
		View thisPage = pager.findViewWithTag(TaskFragment.photoId);
		progressPercentText = thisPage.findViewById (R.id.pbPhotoProgressPercentage);

		// A zero length means no image data is coming, so the error is shown instead of resetting
		// the byte counters.
		if (length != 0)
		{
			decodeErrorShown = false;
			TaskFragment.photoBytesReceived = 0;
			TaskFragment.photoBytesTotal = length;
		}
		else
		{
			showDecodeError (null);
		}
	}
	
	public void refreshCurrentPhoto()
	{
		int rowId = TaskFragment.photoId;
		
		// Resumes onPageSelected handling that onBackToList or a fresh onCreateView switched off.
		suppressPageEvent = false;

		photoExists = false;
		View currentView = pager.findViewWithTag (rowId);
		// If the page is not built, nothing is loaded and paging stays as it was.
		if (currentView == null)
		{
			return;
		}

		checkPhotoFile(rowId);
		
		loadPhoto(currentView);
		// Zoom is allowed only when no request is pending; e.g. imageCounter 3 after a request for
		// row 3 keeps it off.
		if (AppState.connect.imageCounter == 0)
		{
			zoomVisible = true;
		}
		else
		{
			zoomVisible = false;
		}
		pager.setPagingEnabled (true);
	}
	
	//***************************************************************************************************
	// EVENTI
	//***************************************************************************************************

	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener
	{
		public PageChangeListener()
		{
		}
		
		@Override
		public void onPageSelected (int position)
		{
			currentPage = position;
			// While suppressed, only currentPage is updated.
			if (suppressPageEvent == false)
			{
				int rowId;

				rowId = position + 1;            // TaskFragment.photoId gestito in base ad 1
				TaskFragment.photoId = rowId;
				
				checkPhotoFile (rowId);
				updateTitle();

				// A photo already on disk needs nothing here, since instantiateItem displayed it
				// when the page was built.
				if (photoExists == false)
				{
					// tenta richiesta al server immagine X
					if (listener.connectionState() == ConnectionState.isConnected)
					{
						pager.setPagingEnabled (false);   // blocco la procedura (verrà riabilitata in seguito)
						// The request names the 1-based row id, e.g. position 2 gives ReqOrder
						// "3".
						AppState.connect.ReqOrder = Integer.toString (TaskFragment.photoId);
						AppState.connect.ReqValue = "";
						// The target name follows the row and sub id pattern that checkPhotoFile
						// looks for when photoSubId is 0 or more.
						AppState.connect.FilePathImage = AppState.photoDir + TaskFragment.photoId + "_" + TaskFragment.photoSubId + "_base64.bin";
						AppState.connect.historyRequestImageIndex();
						// Marks which row is waiting, so instantiateItem keeps a spinner on it and
						// refreshCurrentPhoto keeps zoom off until it is cleared.
						AppState.connect.imageCounter = rowId;
						zoomVisible = false;  // ogni volta che richiedo una immagine devo settare la variabile a false, dovrà essere riabilitata al termine del caricamento dell'immagine
					}
					else
					{
						Toast.makeText (getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	/**
	 * Builds one page per photo, tagged with its 1-based row id, and uses the page view itself as
	 * the page key.
	 */
	private class PhotoPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return TaskFragment.totPhotoNum;
		}
		
		@Override
		public Object instantiateItem (ViewGroup container, int position)
		{
			int     rowId;
			View    rootView;

			// creo la vista della pagina (slide screen)e la setto
			rootView = getActivity().getLayoutInflater().inflate (R.layout.photo_slide_pager, container, false);

			rowId = position + 1;  // TaskFragment.photoId gestito in base ad 1
			// Other methods find this page through findViewWithTag(TaskFragment.photoId); the tag
			// is an Integer and is matched by equals.
			rootView.setTag (rowId);
			
			// cerco la foto corrispondente e la visualizzo
			checkPhotoFile (rowId);
			
			// A page is built as waiting when its file is missing, or when it is the row whose
			// request is still pending even if a file for it exists.
			if (photoExists == false || AppState.connect.imageCounter == rowId)
			{
				if (decodeErrorShown == true)
				{
					showDecodeError (rootView);
				}
				else
				{
					showProgress (rootView, true);
					// Without a sub id, the label shows the waiting-for-capture text instead of
					// staying blank.
					if (TaskFragment.photoSubId < 0)
					{
						progressPercentText = rootView.findViewById (R.id.pbPhotoProgressPercentage);
						showWaitingText();
					}
				}
			}
			else
			{
				loadPhoto (rootView);
			}
			
			// The view is both added to the container and returned as its key, which
			// isViewFromObject compares by identity.
			container.addView (rootView);
			return rootView;
		}

		@Override
		public boolean isViewFromObject (View view, Object object)
		{
			return (object == view);
		}
		
		@Override
		public void destroyItem (ViewGroup container, int position, Object object)
		{
			container.removeView ((View) object);
		}
		
		@Override
		public void setPrimaryItem (ViewGroup container, int position, Object object)
		{
			View rootView = (View) object;

			// Progress text always targets the page currently shown, so updateDownloadProgress
			// writes to the visible label.
			progressPercentText = rootView.findViewById (R.id.pbPhotoProgressPercentage);
		}
	}

	/**
	 * Both onAttach overloads bind the host as listener and throw ClassCastException naming the
	 * host if it does not implement PhotoListener.
	 */
	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach(activity);
	
		try
		{
			listener = (PhotoListener) activity;
		}
		catch (ClassCastException ex)
		{
			throw new ClassCastException (activity.toString() + " must implement PhotoListener");
		}
	}

	@SuppressWarnings ("deprecation")
	@Override
	public void onAttach (Context context)
	{
	    super.onAttach(context);

		Activity activity;

		// A Context that is not an Activity leaves listener unset.
		if (context instanceof Activity)
		{
			activity = (Activity) context;
			try
			{
				listener = (PhotoListener) activity;
			}
			catch (ClassCastException e)
			{
				throw new ClassCastException(activity.toString() + " must implement PhotoListener");
			}
		}
	}

	// gestisce il cambio di orientamento dello schermo
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// The title is hidden in landscape to leave room for the photo, and shown in portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			titleView.setVisibility (View.GONE);
		}
		else
		{
			titleView.setVisibility (View.VISIBLE);
		}
		
		// The divider always follows the title's visibility.
		titleDivider.setVisibility (titleView.getVisibility());
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View	rootView;
		
		getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_FULL_USER);            // orientamento gestito dal sensore

		handler = new Handler();
		
		rootView = inflater.inflate (R.layout.photo_fragment, container, false);
		
		pager = rootView.findViewById (R.id.view_pager_photo_slide);

		// gestione dell'orientamento
		if (savedInstanceState != null)
		{
			// Keys match those written in onSaveInstanceState.
			decodeErrorShown = savedInstanceState.getBoolean("avail", false);
			zoomVisible = savedInstanceState.getBoolean ("zoom_vis", false);
			suppressPageEvent = false;  // non è necessario richiamare la pagina singola

			// After recreation, paging is free only when connected and no image request is
			// pending.
			if (listener.connectionState() == ConnectionState.isConnected && AppState.connect.imageCounter == 0)
			{
				pager.setPagingEnabled (true);            // il PageChangeListener abilita/disabilita opportunamente
			}
			else
			{
				pager.setPagingEnabled (false);
			}
		}
		else
		{
			zoomVisible = false;
			suppressPageEvent = true;   // non è necessario richiamare la pagina singola
			decodeErrorShown = false;
			pager.setPagingEnabled (false);   // il PageChangeListener abilita/disabilita opportunamente
		}

		photoExists = false;

		PhotoPagerAdapter adapter = new PhotoPagerAdapter();

		pager.setAdapter (adapter);

		pager.setPageTransformer (true, new CustomPageTransformer());

		CirclePageIndicator circlePageIndicator = rootView.findViewById (R.id.titlesphoto);
		circlePageIndicator.setViewPager (pager);
		// PageChangeListener is registered on the indicator after setViewPager has linked the
		// indicator to the pager.
		circlePageIndicator.setOnPageChangeListener (new PageChangeListener());

		final float density = getResources().getDisplayMetrics().density;
		circlePageIndicator.setFillColor (getResources().getColor (R.color.light_blue));
		circlePageIndicator.setStrokeColor (Color.WHITE);
		circlePageIndicator.setStrokeWidth (1.0f);
		// Radius in pixels scaled by screen density, e.g. 6 * 2.0 = 12 px.
		circlePageIndicator.setRadius (6 * density);

		if (TaskFragment.photoSubId >= 0)  // se foto ad una fase
		{
			circlePageIndicator.setVisibility (View.VISIBLE);
		}
		else
		{
			circlePageIndicator.setVisibility (View.GONE);
		}

		titleView = rootView.findViewById (R.id.photoTitle);
		titleDivider = rootView.findViewById (R.id.photoTitleDiv);

		currentPage = 0;
		// Must run after titleView is looked up just above.
		updateTitle();

		rootView.post (new Runnable()
		{
			@Override
			public void run()
			{
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// When portrait_only is set, portrait is restored as the screen goes away, undoing the
		// sensor orientation set in onCreateView.
		if (getResources().getBoolean (R.bool.portrait_only))
		{
			getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    // reset normale
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		AppState.currentPage = Screen.PHOTO;
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		// Read back in onCreateView to restore the error and zoom state after recreation.
		outState.putBoolean("avail", decodeErrorShown);
		outState.putBoolean("zoom_vis", zoomVisible);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated (view, savedInstanceState);
	}
}
