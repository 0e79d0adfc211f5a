/*
 * An Android screen for tuning an HDR result before it is saved: it renders small previews through
 * the native AlmaShot calls into one shared pixel buffer and bitmap, lists four adjustments as
 * icons with a seek bar, and offers a gallery of eight presets with rounded thumbnails. Seek bar
 * moves and preset picks write values into the Adjustment list and call requestPreviewUpdate,
 * which runs at most one AdjustmentsPreviewTask and queues one more. Each finished render comes
 * back through notifyPreviewRecounted, which shows the bitmap, refreshes the custom preset
 * thumbnail, starts any queued render, or, once save was pressed, hands an AdjustmentsSavingTask
 * to the AsyncTaskManager. onTaskComplete then saves the picture, frees the native HDR instance
 * and ends the activity, sometimes after a banner dialog.
 */
package com.branetor.hdr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branetor.AlmaShot;
import com.mnm.asynctaskmanager.core.AsyncTaskManager;
import com.mnm.asynctaskmanager.core.OnTaskCompleteListener;
import com.mnm.asynctaskmanager.core.Task;

import java.util.ArrayList;

public class ActivityAdjustments extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, OnTaskCompleteListener
{
	/**
	 * Preview width in the native buffer: a quarter of the screen side chosen by
	 * wantLandscapePhoto; SXP and SYP are swapped between the two orientations, and the preview
	 * bitmap is SYP pixels wide and SXP pixels high.
	 */
	private int											SXP					= (MainScreen.wantLandscapePhoto) ? MainScreen.SY / 4 : MainScreen.SX / 4;
	private int											SYP					= (MainScreen.wantLandscapePhoto) ? MainScreen.SX / 4 : MainScreen.SY / 4;

	/**
	 * Raw ARGB pixels written by AlmaShot.HDRPreview2a and then copied into bitmap; both are
	 * shared by every preview task and by the preset thumbnail rendering.
	 */
	private int[]										pview;
	private Bitmap										bitmap;

	private ImageView									imageView;
	private Button										buttonTrash;
	private Button										buttonSave;
	private GridView									adjustmentsList;
	private AdapterView<Adapter>						presetsGallery;
	private SeekBar										adjustmentsSeekBar;
	private TextView									adjustmentsTextView;
	
	private AsyncTaskManager							mAsyncTaskManager;
	
	private ArrayList<Adjustment>						adjustments			= null;
	private AdjustmentsAdapter							adapter;

	private final ArrayList<AdjustmentsPreset>			presets				= new ArrayList<AdjustmentsPreset>();
	private PresetsAdapter								presetsAdapter;

	private static final int							PRESET_ICONS_SIZE	= 82;																			// dip
	/**
	 * Corner radius as a fraction of the thumbnail side, used together with the crop part in
	 * createThumbnail.
	 */
	private static final float							PRESET_ICONS_ROUND_RADIUS	= 0.2f;																						
	/**
	 * Side of the square thumbnail crop as a fraction of the bitmap's smaller dimension.
	 */
	private static final float							PRESET_ICONS_CROP_PART	= 0.666666667f;																						

	/**
	 * Index of the custom preset in presets; setupPresets must add it fifth for this index to
	 * hold, and user seek bar moves always switch to it.
	 */
	private static final int							CUSTOM_PRESET_POSITION	= 4;

	private static final String							BUNDLE_TRASHDIALOG	= "adjustment_trashdialog";
	private static final String							BUNDLE_BANNERDIALOG	= "adjustment_bannerdialog";
	private static final String							BUNDLE_MODIFIED		= "adjustments_modified";
	private static final String							BUNDLE_SELECTION	= "adjustment_selected";
	private static final String							BUNDLE_PRESET_SELECTION	= "adjustment_preset_selected";

	private AlertDialog									trashDialog			= null;
	private AlertDialog									bannerDialog		= null;

	/**
	 * Render currently executing; null when idle. At most one render runs at a time.
	 */
	private AdjustmentsPreviewTask						previewTaskCurrent	= null;
	/**
	 * Next render to start once the current one ends; holding a single slot makes repeated
	 * requests coalesce into one render.
	 */
	private AdjustmentsPreviewTask						previewTaskPending	= null;

	private boolean										modified			= false;
	private int											selection			= -1;											// if -1 - no seekBar shown
	// otherwise - show apropriate seekBar
	private int											presetSelection		= 0;

	private static final int							ADJUSTMENT_CODE_EXPOSURE		= 0;
	private static final int							ADJUSTMENT_CODE_VIVIDNESS		= 1;
	private static final int							ADJUSTMENT_CODE_CONTRAST		= 2;
	private static final int							ADJUSTMENT_CODE_MICROCONTRAST	= 3;

	private static Activity								thiz;

	/**
	 * True once an AdjustmentsSavingTask has been set up; carried across rotation so onCreate
	 * skips building the preview screen.
	 */
	private boolean										saving				= false;
	/**
	 * Set when Save is tapped while a render may still run; notifyPreviewRecounted then retries
	 * the save instead of updating the preview.
	 */
	private boolean										saveButtonPressed	= false;

	/**
	 * Custom preset carried over from the previous instance, so its user values survive rotation
	 * instead of being rebuilt from MainScreen defaults.
	 */
	private AdjustmentsPreset							preset_custom		= null;

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels)
	{
		// Making image square for rounded corners and cropping excessive pixels
		int sizeSmallerDimension = (int) (Math.min(bitmap.getWidth(), bitmap.getHeight()) * PRESET_ICONS_CROP_PART);
		System.gc();
		Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - sizeSmallerDimension) / 2, (bitmap.getHeight() - sizeSmallerDimension) / 2, sizeSmallerDimension,
				sizeSmallerDimension);
		System.gc();

		Bitmap output = Bitmap.createBitmap(sizeSmallerDimension, sizeSmallerDimension, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, output.getWidth(), output.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		// Clear the output to fully transparent so that only the rounded rectangle drawn next has
		// alpha.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps bitmap pixels only where the rounded rectangle is opaque, so the corners
		// stay transparent; the rectangle's colour itself never shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(croppedBitmap, rect, rect, paint);

		return output;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adjustments);

		thiz = this;

		// now setting up contents
		imageView = (ImageView) findViewById(R.id.adjustments_previewHolder);
		buttonTrash = (Button) findViewById(R.id.adjustments_trashButton);
		buttonSave = (Button) findViewById(R.id.adjustments_saveButton);
		presetsGallery = ((AdapterView<Adapter>) findViewById(R.id.presets_list));
		adjustmentsSeekBar = (SeekBar) findViewById(R.id.adjustments_seek);
		adjustmentsTextView = (TextView) findViewById(R.id.adjustments_seek_title);

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		
		// A restored banner flag with MainScreen.isUnlocked shows only the banner and returns,
		// skipping every view setup below.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.getBoolean(BUNDLE_BANNERDIALOG, false) && MainScreen.isUnlocked)
			{
				fireUpBannerDialog();
				return;
			}

			modified = savedInstanceState.getBoolean(BUNDLE_MODIFIED, false);
		}

		// Retained array from onRetainNonConfigurationInstance: [adjustments, task, saving, custom
		// preset]; each slot is read in its own try so a bad slot does not stop the others.
		Object lastConfiguration = getLastNonConfigurationInstance();
		if (lastConfiguration != null)
		{
			try
			{
				adjustments = (ArrayList<Adjustment>) ((Object[]) lastConfiguration)[0];
			} catch (ClassCastException e)
			{
				e.printStackTrace();
			}
			
			try
			{
				mAsyncTaskManager.handleRetainedTask(((Object[]) lastConfiguration)[1]);
			} catch (ClassCastException e)
			{
				e.printStackTrace();
			}
			
			try
			{
				saving = (Boolean) ((Object[]) lastConfiguration)[2];
			} catch (ClassCastException e)
			{
				e.printStackTrace();
			}
			
			try
			{
				preset_custom = (AdjustmentsPreset) ((Object[]) lastConfiguration)[3];
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// If there is no buffer, HDR processing was already finished -
		// closing this window
		if (MainScreen.SX > 0 && MainScreen.SY > 0)
		{
			// Do not init basic Adjustments stuff if saving is already in
			// progress
			if (!saving)
			{
				DisplayMetrics dm = getResources().getDisplayMetrics();
				pview = new int[SXP * SYP];
				// Width SYP and height SXP match the row stride SYP used whenever pview is copied
				// into this bitmap.
				bitmap = Bitmap.createBitmap(SYP, SXP, Bitmap.Config.ARGB_8888);

				// Setting up Adjustments screen itself
				adapter = new AdjustmentsAdapter();
				// Adjustments retained across rotation keep the user's values; only a fresh start
				// builds them from MainScreen's stored values.
				if (adjustments == null)
				{
					adjustments = new ArrayList<Adjustment>();
					setupAdjustments();
				}
				// Renders seven preset thumbnails synchronously on this thread, each overwriting
				// pview and bitmap; the first real preview is requested at the end of onCreate.
				setupPresets();

				adjustmentsList = (GridView) findViewById(R.id.adjustments_list);

				adjustmentsList.setAdapter(adapter);
				adjustmentsList.setOnItemClickListener(this);

				adjustmentsSeekBar.setOnSeekBarChangeListener(this);

				// FIT_CENTER is chosen when the wanted photo orientation differs from the
				// screen's, or when wantLandscapePhoto equals whether width limits the scaled
				// preview (widthPixels / SYP < heightPixels / SXP); otherwise the image is pinned
				// to the top with FIT_START.
				if ((MainScreen.wantLandscapePhoto) ^ (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
						|| (MainScreen.wantLandscapePhoto) == ((float) dm.widthPixels / (float) SYP < (float) dm.heightPixels / (float) SXP))
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				else
					imageView.setScaleType(ImageView.ScaleType.FIT_START);

				if (!MainScreen.wantLandscapePhoto && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					// Bottom padding is 4 dp plus the height left under the scaled preview and the
					// preset row. Example: 720 x 1280 screen, density 2, SXP 180, SYP 320: scale =
					// min(2.25, 7.11) = 2.25, preview height 405, 1280 - 405 - 164 = 711, padding
					// 8 + 711 = 719.
					findViewById(R.id.adjustmentsRelative).setPadding(
							0,
							0,
							0,
							(int) (4.0f * dm.density + Math.max(
									dm.heightPixels
											- SXP
											* Math.min((float) dm.widthPixels / (float) SYP, (float) dm.heightPixels / (float) SXP)
											- PRESET_ICONS_SIZE * dm.density, 0.0f)));
				}

				imageView.setOnClickListener(this);
				buttonTrash.setOnClickListener(this);
				buttonSave.setOnClickListener(this);

				presetsAdapter = new PresetsAdapter();
				presetsGallery.setAdapter(presetsAdapter);
				presetsGallery.setOnItemSelectedListener(this);
				presetsGallery.setOnItemClickListener(this);

				// Preseting everything (for screen rotation / showing trash
				// dialog / etc)
				if (savedInstanceState != null)
				{
					// Restore the preset highlight and the open seek bar; showSeekBar below checks
					// that the restored selection is in range.
					presetSelection = savedInstanceState.getInt(BUNDLE_PRESET_SELECTION, 0);
					presetsGallery.setSelection(presetSelection);

					selection = savedInstanceState.getInt(BUNDLE_SELECTION, -1);

					if (savedInstanceState.getBoolean(BUNDLE_TRASHDIALOG))
						fireUpTrashDialog();
				} else
				{
					// Preseting "custom" as default preset
					presetSelection = CUSTOM_PRESET_POSITION;
					presetsGallery.setSelection(CUSTOM_PRESET_POSITION);
				}

				// selection of -1 means no seek bar; any valid index reopens it filled with that
				// adjustment's values.
				if (selection >= 0)
					showSeekBar();

				// setting up preview loop
				requestPreviewUpdate();
			}
		} else
		{
			finish();
		}
	}

	/**
	 * Back first closes an open seek bar; with none open it asks whether to discard. Both cases
	 * return true so the activity does not finish on Back by itself.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		boolean ret = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			if (selection != -1)
			{
				hideSeekBar();
			} else
				fireUpTrashDialog();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;			
		}
		return ret;
		}

	@Override
	public void onDestroy()
	{
		// Cancel the running render before teardown; the queued one is never started.
		cancelAllTasks();
		super.onDestroy();
	}

	private void fireUpTrashDialog()
	{
		trashDialog = new AlertDialog.Builder(this).create();

		trashDialog.setTitle(R.string.adjustments_trashDialog_title);
		trashDialog.setIcon(R.drawable.alert_dialog_icon);
		TextView textView = new TextView(this);
		textView.setText(R.string.adjustments_trashDialog_content);
		textView.setPadding((int) (8 * getResources().getDisplayMetrics().density), (int) (5 * getResources().getDisplayMetrics().density), (int) (8 * getResources().getDisplayMetrics().density),
				(int) (5 * getResources().getDisplayMetrics().density));
		// Text size is given in pixels scaled by density and then passed through setTextSize,
		// which scales it by the unit again.
		textView.setTextSize((int) (12 * getResources().getDisplayMetrics().density));
		trashDialog.setView(textView);

		trashDialog.setButton(getResources().getString(R.string.adjustments_trashDialog_positive), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Discarding releases the native HDR instance, so no preview may be rendered
				// afterwards: a running render is let finish first, and none queued follows it.
				previewTaskPending = null;
				if (previewTaskCurrent != null)
					try
					{
						previewTaskCurrent.get();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				// Discard path: the frame buffer reference is cleared and native memory freed
				// before leaving, as onTaskComplete does after saving.
				Processing.yuv = 0;
				AlmaShot.HDRFreeInstance();
				AlmaShot.Release();
				ActivityAds.maintainAds(ActivityAdjustments.this);
				finish();
			}
		});
		trashDialog.setButton2(getResources().getString(R.string.adjustments_trashDialog_negative), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		trashDialog.show();
	}

	private void fireUpBannerDialog()
	{
		bannerDialog = new AlertDialog.Builder(this).create();

		TextView textView = new TextView(this);
		// On Ice Cream Sandwich or later, when ActivityAds.isABCInstalled reports false, the
		// alternative title, icon and text are used, and the positive button then opens a market
		// page instead of MainScreen.CallStore.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ActivityAds.isABCInstalled(this))
		{
			bannerDialog.setTitle(R.string.adjustments_bannerdialog_titleabc);
			bannerDialog.setIcon(R.drawable.alert_dialog_iconabc);
			textView.setText(R.string.adjustments_bannerdialog_contentabc);
		}
		else
		{
			bannerDialog.setTitle(R.string.adjustments_bannerdialog_title);
			bannerDialog.setIcon(R.drawable.alert_dialog_icon);
			textView.setText(R.string.adjustments_bannerdialog_content);
		}
		textView.setPadding((int) (8 * getResources().getDisplayMetrics().density), (int) (5 * getResources().getDisplayMetrics().density), (int) (8 * getResources().getDisplayMetrics().density),
				(int) (5 * getResources().getDisplayMetrics().density));
		textView.setTextSize((int) (8 * getResources().getDisplayMetrics().density));
		bannerDialog.setView(textView);

		bannerDialog.setButton(getResources().getString(R.string.adjustments_bannerdialog_positive), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ActivityAds.isABCInstalled(thiz))
				{
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://details?id=com.branetor.opencam"));
					startActivity(marketIntent);
				}
				else
					MainScreen.CallStore(ActivityAdjustments.this);
				// Both banner buttons end the activity; it never returns to editing.
				finish();
			}
		});
		bannerDialog.setButton2(getResources().getString(R.string.adjustments_bannerdialog_negative), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				finish();
			}
		});
		bannerDialog.show();
	}

	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putInt(BUNDLE_SELECTION, selection);
		bundle.putInt(BUNDLE_PRESET_SELECTION, presetSelection);
		// The trash flag is stored only while the dialog is showing; the banner flag is stored
		// whenever a banner was ever created.
		if (trashDialog != null && trashDialog.isShowing())
			bundle.putBoolean(BUNDLE_TRASHDIALOG, true);
		bundle.putBoolean(BUNDLE_MODIFIED, modified);
		if (bannerDialog != null)
			bundle.putBoolean(BUNDLE_BANNERDIALOG, true);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Slot order must match the indices read in onCreate. presets is empty when setup was
		// skipped, for example while saving, so slot 3 is then null.
		Object[] lastConfiguration = new Object[]
		{ adjustments, mAsyncTaskManager.retainTask(), saving, (presets.size() > 0) ? presets.get(CUSTOM_PRESET_POSITION) : null };
		return lastConfiguration;
	}

	private Bitmap createThumbnail()
	{
		// Thumbnail side in pixels: 82 dp at 1.5 times; at density 2 this gives (int)(246.0) = 246
		// and a radius of (int)(246 * 0.2 * 0.666666667) = 32.
		int presetIconSize = (int) (PRESET_ICONS_SIZE * getResources().getDisplayMetrics().density * 1.5f);
		int roundRadius = (int) (presetIconSize * PRESET_ICONS_ROUND_RADIUS * PRESET_ICONS_CROP_PART);

		// Scales the preview so its shorter side equals presetIconSize and keeps the aspect ratio,
		// then crops and rounds it. With SXP 180 and SYP 320 the else branch gives 437 x 246
		// before cropping.
		if (SXP > SYP)
			return getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, presetIconSize, (int) (SXP * ((float) presetIconSize / SYP)), true),
					roundRadius);
		return getRoundedCornerBitmap(Bitmap.createScaledBitmap(bitmap, (int) (SYP * ((float) presetIconSize / SXP)), presetIconSize, true), roundRadius);
	}

	private void setupAdjustments()
	{
		// Four adjustments with codes 0 to 3 in list order, each starting from the value
		// MainScreen keeps; the list index is what the grid and selection use.
		adjustments.add(new Adjustment(ADJUSTMENT_CODE_EXPOSURE, getResources().getString(R.string.adjustments_exposure), MainScreen.getExposure(false), -1, -100, getResources().getDrawable(
				R.drawable.adjustments_expo)));
		adjustments.add(new Adjustment(ADJUSTMENT_CODE_VIVIDNESS, getResources().getString(R.string.adjustments_vividness), MainScreen.getVividness(false), -1, -100, getResources().getDrawable(
				R.drawable.adjustments_vividness)));
		adjustments.add(new Adjustment(ADJUSTMENT_CODE_CONTRAST, getResources().getString(R.string.adjustments_contrast), MainScreen.getContrast(false), -1, -100, getResources().getDrawable(
				R.drawable.adjustments_contrast)));
		adjustments.add(new Adjustment(ADJUSTMENT_CODE_MICROCONTRAST, getResources().getString(R.string.adjustments_microcontrast), MainScreen.getMicrocontrast(false), -1, -100, getResources()
				.getDrawable(R.drawable.adjustments_microcontrast)));
	}

	/**
	 * Adding order sets each preset's gallery index; the custom preset must stay fifth to match
	 * CUSTOM_PRESET_POSITION.
	 */
	private void setupPresets()
	{
		// newly created preset with thumbnail
		presets.add(createAdjustmentPresetWithThumbnail(getResources().getString(R.string.adjustments_preset_artistic), ADJUSTMENT_CODE_EXPOSURE, -25, ADJUSTMENT_CODE_VIVIDNESS, -100, ADJUSTMENT_CODE_CONTRAST, -100,
				ADJUSTMENT_CODE_MICROCONTRAST, -75));
		// newly created preset with thumbnail
		presets.add(createAdjustmentPresetWithThumbnail(getResources().getString(R.string.adjustments_preset_bnw), ADJUSTMENT_CODE_EXPOSURE, -25, ADJUSTMENT_CODE_VIVIDNESS, 0,
				ADJUSTMENT_CODE_CONTRAST, -50, ADJUSTMENT_CODE_MICROCONTRAST, -50));
		// newly created preset with thumbnail
		presets.add(createAdjustmentPresetWithThumbnail(getResources().getString(R.string.adjustments_preset_natural), ADJUSTMENT_CODE_EXPOSURE, -25, ADJUSTMENT_CODE_VIVIDNESS, -50,
				ADJUSTMENT_CODE_CONTRAST, -75, ADJUSTMENT_CODE_MICROCONTRAST, -25));
		// newly created preset with thumbnail
		presets.add(createAdjustmentPresetWithThumbnail(getResources().getString(R.string.adjustments_preset_candy), ADJUSTMENT_CODE_EXPOSURE, -25, ADJUSTMENT_CODE_VIVIDNESS,
				-63, ADJUSTMENT_CODE_CONTRAST, -75, ADJUSTMENT_CODE_MICROCONTRAST, -75));
		// newly created preset, but with default thumbnail
		if (preset_custom == null)
			presets.add(new AdjustmentsPreset(getResources().getString(R.string.adjustments_preset_custom), null, ADJUSTMENT_CODE_EXPOSURE, MainScreen.getExposure(false), ADJUSTMENT_CODE_VIVIDNESS, MainScreen.getVividness(false), ADJUSTMENT_CODE_CONTRAST, MainScreen.getContrast(false), ADJUSTMENT_CODE_MICROCONTRAST, MainScreen.getMicrocontrast(false)));
		else
			presets.add(preset_custom);
		// newly created preset with thumbnail
		presets.add(createAdjustmentPresetWithThumbnail(getResources().getString(R.string.adjustments_preset_vanilla), ADJUSTMENT_CODE_EXPOSURE, -25, ADJUSTMENT_CODE_VIVIDNESS, -25,
				ADJUSTMENT_CODE_CONTRAST, -15, ADJUSTMENT_CODE_MICROCONTRAST, -75));
		// newly created preset with thumbnail
		presets.add(createAdjustmentPresetWithThumbnail(getResources().getString(R.string.adjustments_preset_xerox), ADJUSTMENT_CODE_EXPOSURE, -100, ADJUSTMENT_CODE_VIVIDNESS, 0,
				ADJUSTMENT_CODE_CONTRAST, -50, ADJUSTMENT_CODE_MICROCONTRAST, -50));
		// newly created preset with thumbnail
		presets.add(createAdjustmentPresetWithThumbnail(getResources().getString(R.string.adjustments_preset_neon), ADJUSTMENT_CODE_EXPOSURE, -66, ADJUSTMENT_CODE_VIVIDNESS,
				-100, ADJUSTMENT_CODE_CONTRAST, -100, ADJUSTMENT_CODE_MICROCONTRAST, 0));
	}

	/**
	 * sets holds code/value pairs; a code not given keeps -50, unknown codes are skipped, and an
	 * odd trailing element is ignored because of length / 2. Example: (0, -25, 1, -100, 2, -100,
	 * 3, -75) gives exposure -25 and vividness -100.
	 */
	private AdjustmentsPreset createAdjustmentPresetWithThumbnail(String title, Integer... sets)
	{
		int exposure = -50;
		int vividness = -50;
		int contrast = -50;
		int microcontrast = -50;

		for (int i = 0; i < sets.length / 2; i++)
			switch (sets[i * 2])
			{
			case ADJUSTMENT_CODE_EXPOSURE:
				exposure = sets[i * 2 + 1];
				break;
			case ADJUSTMENT_CODE_VIVIDNESS:
				vividness = sets[i * 2 + 1];
				break;
			case ADJUSTMENT_CODE_CONTRAST:
				contrast = sets[i * 2 + 1];
				break;
			case ADJUSTMENT_CODE_MICROCONTRAST:
				microcontrast = sets[i * 2 + 1];
				break;
			}

		// Synchronous native render on the calling thread; it reuses pview and bitmap, so it runs
		// here before any preview task exists.
		AlmaShot.HDRPreview2a(MainScreen.SX, MainScreen.SY, pview, !MainScreen.wantLandscapePhoto, exposure, vividness, contrast, microcontrast, MainScreen.CameraMirrored);
		bitmap.setPixels(pview, 0, SYP, 0, 0, SYP, SXP);
		System.gc();

		// The preset keeps the original sets array, not the resolved values, so codes left out are
		// not applied by selectPreset.
		return new AdjustmentsPreset(title, createThumbnail(), sets);
	}

	/**
	 * Out-of-range selection leaves the seek bar hidden.
	 */
	private void showSeekBar()
	{
		if (selection >= 0 && selection < adjustments.size())
		{
			fillSeekBar();
			findViewById(R.id.adjustments_seekbar_holder).setVisibility(View.VISIBLE);
		}
	}

	private void hideSeekBar()
	{
		selection = -1;
		adapter.notifyDataSetChanged();
		findViewById(R.id.adjustments_seekbar_holder).setVisibility(View.GONE);
	}

	private void fillSeekBar()
	{
		if (selection >= 0 && selection < adjustments.size())
		{
			adjustmentsSeekBar.setMax(adjustments.get(selection).getProgressMax());
			adjustmentsSeekBar.setProgress(adjustments.get(selection).getProgress());
			adjustmentsTextView.setText(adjustments.get(selection).getTitle());
		}
	}

	/**
	 * Copies each preset value onto the adjustment with the same code, refreshes the open seek bar
	 * and queues a render. Only a non-custom preset marks the image modified here.
	 */
	private void selectPreset(int position)
	{
		presetSelection = position;

		for (int i = 0; i < presets.get(position).getSetsCount(); i++)
		{
			for (int j = 0; j < adjustments.size(); j++)
				if (adjustments.get(j).getCode() == presets.get(position).getSetId(i))
					adjustments.get(j).setValue(presets.get(position).getSetValue(i));
		}
		fillSeekBar();
		requestPreviewUpdate();

		if (position != CUSTOM_PRESET_POSITION)
			modified = true;
	}

	/**
	 * One listener serves both lists; the parent tells whether an adjustment icon or a preset was
	 * tapped.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent == adjustmentsList)
		{
			selection = position;
			adapter.notifyDataSetChanged();
			showSeekBar();
		} else if (parent == presetsGallery)
		{
			selectPreset(position);
		}
	}

	public void onClick(View v)
	{
		if (v == buttonTrash)
			fireUpTrashDialog();
		else if (v == buttonSave)
		{
			// Flag set before saveImage, which does nothing while a render runs; the finished
			// render then calls saveImage again through notifyPreviewRecounted.
			saveButtonPressed = true;
			saveImage();
			buttonTrash.setVisibility(View.GONE);
			buttonSave.setVisibility(View.GONE);
		}
		else if (v == imageView)
			hideSeekBar();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (selection < 0 || selection >= adjustments.size())
			return;
		// Programmatic setProgress from fillSeekBar arrives with fromUser false and is ignored, so
		// showing a value never moves the image to the custom preset.
		if (fromUser)
		{
			modified = true;
			presetSelection = CUSTOM_PRESET_POSITION;
			presetsGallery.setSelection(CUSTOM_PRESET_POSITION);
			adjustments.get(selection).onProgressChanged(progress);

			// Custom preset stores the full current adjustments, so selecting it later restores
			// exactly these values.
			presets.get(CUSTOM_PRESET_POSITION).saveSets(adjustments);
			requestPreviewUpdate();
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Selection changes, including those caused by setSelection calls, apply the preset just
		// as a tap does.
		selectPreset(position);
	}

	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Preset gallery cells: thumbnail, title, a highlight for presetSelection and an overlay shown
	 * while pressed; the drawables are built once and shared by all cells.
	 */
	public class PresetsAdapter extends BaseAdapter
	{
		private final LayoutInflater	inflater;
		private final ShapeDrawable		pressedShape;
		private final PaintDrawable		gradientDrawable;
		private final Drawable        	unselectedDrawable;
		private final Drawable        	selectedDrawable;

		public PresetsAdapter()
		{
			inflater = LayoutInflater.from(ActivityAdjustments.this);

			// One rounded shape of 16.4 dp radius on every corner backs the pressed, selected and
			// unselected looks.
			int roundRadius = (int) (16.4f * getResources().getDisplayMetrics().density);

			RoundRectShape shape = new RoundRectShape(new float[]
			{ roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius }, null, null);
			pressedShape = new ShapeDrawable(shape);
			pressedShape.getPaint().setARGB(100, 0, 150, 255);

			ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory()
			{
				public Shader resize(int width, int height)
				{
					// Circle centred above the cell at -0.75 h with radius 1.25 h, so its edge
					// reaches 0.5 h down the middle; stops at 0.99 and 1 give a hard edge, faint
					// white inside and faint black beyond, kept by CLAMP. For h = 100 the edge
					// lies at y = 50.
					RadialGradient rg = new RadialGradient(width / 2, -0.75f * height, 1.25f * height, new int[]
					{ Color.argb(13, 255, 255, 255), Color.argb(13, 0, 0, 0) }, new float[]
					{ 0.99f, 1f }, Shader.TileMode.CLAMP);
					return rg;
				}
			};
			gradientDrawable = new PaintDrawable();
			gradientDrawable.setShape(shape);
			gradientDrawable.setShaderFactory(sf);
			
			ShapeDrawable unselectedShape = new ShapeDrawable(shape);
			unselectedShape.getPaint().setARGB(128, 128, 128, 128);
			unselectedDrawable = new LayerDrawable(new Drawable[]{unselectedShape, gradientDrawable});
			
			ShapeDrawable selectedShape = new ShapeDrawable(shape);
			selectedShape.getPaint().setARGB(255, 0, 150, 255);
			selectedDrawable = new LayerDrawable(new Drawable[]{selectedShape, gradientDrawable});
		}

		public int getCount()
		{
			return presets.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View cell = convertView;

			if (cell == null)
			{
				cell = inflater.inflate(R.layout.adjustments_preset_cell, null);
			}

			((ImageView) cell.findViewById(R.id.presetImage)).setImageBitmap(presets.get(position).getThumbnail());

			// A new state list per call shows pressedShape only in the pressed state and nothing
			// otherwise.
			StateListDrawable pressedDrawable = new StateListDrawable();
			pressedDrawable.addState(new int[]
			{ android.R.attr.state_pressed }, pressedShape);
			pressedDrawable.addState(new int[]
			{ -android.R.attr.state_pressed }, null);

			cell.findViewById(R.id.presetSelectorView).setBackgroundDrawable(pressedDrawable);
			cell.findViewById(R.id.presetIconOverlay).setBackgroundDrawable(gradientDrawable);
			// Highlight follows presetSelection, so the gallery must be notified after it changes
			// for the highlight to move.
			if (presetSelection == position){
				cell.findViewById(R.id.presetIconHolder).setBackgroundDrawable(selectedDrawable);
			}
			else {
				cell.findViewById(R.id.presetIconHolder).setBackgroundDrawable(unselectedDrawable);
			}
			
			((TextView) cell.findViewById(R.id.presetTitle)).setText(presets.get(position).toString());

			return cell;
		}
	}

	/**
	 * Adjustment icons for the grid; the selected one gets a tab background that marks the seek
	 * bar it controls.
	 */
	private class AdjustmentsAdapter extends BaseAdapter
	{
		public AdjustmentsAdapter()
		{
		}

		public int getCount()
		{
			return adjustments.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = new ImageView(ActivityAdjustments.this);

				// Cells are fixed at 48 x 54 dp with the icon aligned to the bottom end.
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams((int) (48 * getResources().getDisplayMetrics().density), (int) (54 * getResources().getDisplayMetrics().density));
				convertView.setLayoutParams(layoutParams);
				((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_END);

			}

			((ImageView) convertView).setImageDrawable(adjustments.get(position).getIcon());

			if (selection == position)
				convertView.setBackgroundResource(R.drawable.adjustments_tab);
			else
				convertView.setBackgroundResource(0);
			convertView.setPadding((int) (5 * getResources().getDisplayMetrics().density), (int) (0 * getResources().getDisplayMetrics().density),
					(int) (5 * getResources().getDisplayMetrics().density), (int) (3 * getResources().getDisplayMetrics().density));
			return convertView;
		}
	}

	/**
	 * One preview render: values are taken on the UI thread in onPreExecute, the native render
	 * runs in the background, and onPostExecute reports back.
	 */
	private class AdjustmentsPreviewTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Defaults used for any code with no matching adjustment.
		 */
		private int	exposure	= -50;
		private int	vividness	= -50;
		private int	contrast	= -50;
		private int	microcontrast	= -50;

		/**
		 * Values are read when the task starts, not when it was queued, so a pending task renders
		 * the latest settings.
		 */
		protected void onPreExecute()
		{
			for (Adjustment adj : adjustments)
				switch (adj.getCode())
				{
				case ADJUSTMENT_CODE_EXPOSURE:
					exposure = adj.getValue();
					break;
				case ADJUSTMENT_CODE_VIVIDNESS:
					vividness = adj.getValue();
					break;
				case ADJUSTMENT_CODE_CONTRAST:
					contrast = adj.getValue();
					break;
				case ADJUSTMENT_CODE_MICROCONTRAST:
					microcontrast = adj.getValue();
					break;
				}
		}

		protected void onPostExecute(Object result)
		{
			notifyPreviewRecounted();
		}

		protected Object doInBackground(Object... params)
		{			
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

			AlmaShot.HDRPreview2a(MainScreen.SX, MainScreen.SY, pview, !MainScreen.wantLandscapePhoto, exposure, vividness, contrast, microcontrast, MainScreen.CameraMirrored);

			// A cancelled task leaves the shown bitmap untouched, though the native call has
			// already filled pview.
			if (!isCancelled())
				bitmap.setPixels(pview, 0, SYP, 0, 0, SYP, SXP);
			return null;
		}
	}

	protected void notifyPreviewRecounted()
	{	
		// After Save, renders stop chaining; both slots are cleared so saveImage sees no running
		// render and starts the saving task.
		if (saveButtonPressed)
		{
			previewTaskCurrent = null;
			previewTaskPending = null;
			saveImage();
		}
		else
		{
			imageView.invalidate();

			// The custom thumbnail is rebuilt only when no further render is queued, so it matches
			// the final values rather than an intermediate one.
			if (presetSelection == CUSTOM_PRESET_POSITION && previewTaskPending == null)
			{
				System.gc();
				presets.get(CUSTOM_PRESET_POSITION).setThumbnail(createThumbnail());
			}
			presetsAdapter.notifyDataSetChanged();

			// The queued task starts only now, which keeps renders into the shared buffer from
			// overlapping.
			if (previewTaskPending != null)
			{
				previewTaskCurrent = previewTaskPending;
				previewTaskCurrent.execute();
				previewTaskPending = null;
			} else
			{
				previewTaskCurrent = null;
				imageView.setImageBitmap(bitmap);
			}

			// Trash and Save reappear after each finished render while no save is pending.
			findViewById(R.id.adjustments_trashButton).setVisibility(View.VISIBLE);
			findViewById(R.id.adjustments_saveButton).setVisibility(View.VISIBLE);
		}
	}

	protected void requestPreviewUpdate()
	{
		// No renders are started while the saving task is working.
		if (!mAsyncTaskManager.isWorking())
		{
			// With a render running, a second request is queued; any more requests before it
			// starts are dropped, since it will read the latest values anyway.
			if (previewTaskCurrent == null)
			{
				previewTaskCurrent = new AdjustmentsPreviewTask();
				previewTaskCurrent.execute();
			} else if (previewTaskPending == null)
			{
				previewTaskPending = new AdjustmentsPreviewTask();
			}
		}
	}

	protected void cancelAllTasks()
	{
		// cancel(false) does not interrupt the native call; doInBackground only skips copying into
		// the bitmap.
		if (previewTaskCurrent != null)
			previewTaskCurrent.cancel(false);
	}
	
	private void saveImage()
	{
		// Saving waits for the running render; notifyPreviewRecounted calls back here once it
		// finishes.
		if (previewTaskCurrent == null)
		{
			saving = true;
			mAsyncTaskManager.setupTask(new AdjustmentsSavingTask(getResources()));
		}
	}

	@Override
	public void onPreviewComplete(Task task) {
	}

	@Override
	public void onTaskComplete(Task task) {
		// Saves the picture, then releases the native HDR instance; after this no preview may be
		// rendered.
		Processing.savePicture(this);

		Processing.yuv = 0;
		AlmaShot.HDRFreeInstance();
		AlmaShot.Release();

		// Modified images show the banner only when MainScreen.isUnlocked is false; unmodified
		// ones go through maintainAds on Ice Cream Sandwich or later and then finish.
		if (modified)
		{
			if (!MainScreen.isUnlocked)
				fireUpBannerDialog();
			else
			{
				finish();
			}
		} else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				ActivityAds.maintainAds(this);
			finish();
		}
	}
}
