/*
 * Builds an alert dialog for browsing folders, starting at the external storage root, and picking
 * one file. The list view, its FileAdapter and RebuildFiles share the files list. Clicking a
 * folder or the ".." entry changes currentPath and refills that list in place. Clicking a file
 * reports its path to the OpenDialogListener and closes the dialog. The title shows the current
 * path, trimmed from the front to fit the screen, and the setters return the builder for chaining
 * before show loads the first folder.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OpenFileDialog extends AlertDialog.Builder {
	/**
	 * Folder being listed. It starts at the external storage root, which is the one folder shown
	 * without a ".." entry.
	 */
	private String currentPath = Environment.getExternalStorageDirectory().getPath();
	private List<File> files = new ArrayList<File>();
	private ListView listView;
	private TextView title;
	private OpenDialogListener listener;
	private FilenameFilter filenameFilter;
	private Drawable folderIcon;
	private Drawable fileIcon;
	private String accessDeniedMessage;
    /**
     * Dialog returned by show, kept so a file click can dismiss it.
     */
    AlertDialog dialog;

	/**
	 * Position of the highlighted file row. -1 means none, and it is reset to -1 on each rebuild.
	 */
	private int selectedIndex = -1;

	public OpenFileDialog(Context context) {
		super(context);
		title = createTitle(context);
		changeTitle();
		LinearLayout customView = createMainLayout(context);
		listView = createListView(context);
		customView.addView(listView);
		setCustomTitle(title);
		setView(customView);
		setNegativeButton(android.R.string.cancel, null);
		setCancelable(false);

	}

	@Override
	public AlertDialog show() {
		// The first listing is read here, so a filter set with setFilter after show does not
		// affect it.
		files.addAll(getFiles(currentPath));
		listView.setAdapter(new FileAdapter(getContext(), files));
        dialog = super.show();
        return dialog;
	}

	/**
	 * The filter is a regular expression matched against the whole file name with String.matches.
	 * For example, .*\.p12 accepts "key.p12" but not "key.p12.bak".
	 */
	public OpenFileDialog setFilter(final String filter) {
		filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File sel = new File(String.format("%s/%s", dir.getPath(), filename));

				// Directories always pass; files must match the pattern
				if (sel.isFile())
					return sel.getName().matches(filter);
				return true;
			}
		};
		return this;
	}

	private static Display getDefaultDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}
	private static Point getScreenSize(Context context) {
		Point screenSize = new Point();
		getDefaultDisplay(context).getSize(screenSize);
		return screenSize;
	}

	/**
	 * The layout's minimum height is the full screen height, so the dialog stays tall even for
	 * short folders.
	 */
	private static int getLinearLayoutMinHeight(Context context) { return getScreenSize(context).y; }
	private LinearLayout createMainLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setMinimumHeight(getLinearLayoutMinHeight(context));
		return layout;
	}

	/**
	 * Resolves the theme's small preferred list item height and converts that dimension to pixels
	 * with the display metrics.
	 */
	private int getItemHeight(Context context) {
		TypedValue typedValue = new TypedValue();
		DisplayMetrics metrics = new DisplayMetrics();
		context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, typedValue, true);
		getDefaultDisplay(context).getMetrics(metrics);
		return (int) TypedValue.complexToDimension(typedValue.data, metrics);
	}

	private TextView createTextView(Context context, int theme) {
		TextView textView = new TextView(context);
		textView.setTextAppearance(context, theme);
		int itemHeight = getItemHeight(context);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
		textView.setLayoutParams(layoutParams);
		textView.setMinHeight(itemHeight);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		// 16 dp converted to pixels, e.g. 32 px at density 2.0.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		textView.setTextSize(16);
		return textView;
	}

	private TextView createTitle(Context context) {
		return createTextView(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
	}
	
	/**
	 * Returns the measured width plus the left bound and an 80 px margin, so a title is trimmed
	 * slightly before it truly fills the screen.
	 */
	public int getTextWidth(String text, Paint paint) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.left + bounds.width() + 80;
	}

	/**
	 * While "..." plus the path is wider than 99% of the screen, each pass drops the leading part
	 * up to the next "/" found from index 2, or two characters if there is none. For example,
	 * "/storage/emulated/0/Download" becomes "/emulated/0/Download", then "/0/Download".
	 */
	private void changeTitle() {
		String titleText = currentPath;
		Point screenSize = getScreenSize(getContext());
		int screenWidth = (int) (screenSize.x*0.99);
		int textWidth = getTextWidth(titleText, title.getPaint());
		if (textWidth > screenWidth) {
			String pref = "...";
			while (getTextWidth(pref+titleText, title.getPaint()) > screenWidth) {
				int index = titleText.indexOf("/", 2);
				if (index > 0)
					titleText = titleText.substring(index);
				else
					titleText = titleText.substring(2);
			}
			titleText = pref+titleText;
		}
		title.setText(titleText);
	}
	
	/**
	 * An unreadable folder makes listFiles return null, which becomes an empty list. Folders sort
	 * before files, and each group sorts by path. The list from Arrays.asList has a fixed size, so
	 * callers copy it into files.
	 */
	private List<File> getFiles(String rootPath) {
		File rootFolder = new File(rootPath);
		File[] filesArray = rootFolder.listFiles(filenameFilter);
		if (filesArray==null) filesArray = new  File[0];
		List<File> list = Arrays.asList(filesArray);
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File file, File file2) {
				if (file.isDirectory() && !file2.isDirectory())
					return -1;
				else if (!file.isDirectory() && file2.isDirectory())
					return 1;

				return file.getPath().compareTo(file2.getPath());
			}
		});

		return list;
	}

	/**
	 * Refills files in place and notifies the adapter, which wraps the same list. The ".." entry
	 * goes first everywhere except the storage root.
	 */
	private void RebuildFiles(ArrayAdapter<File> arrayAdapter) {
		try {
			List<File> fileList = getFiles(currentPath);
			files.clear();
			selectedIndex = -1;
			if (!currentPath.equals(Environment.getExternalStorageDirectory().getPath()))
			files.add(new File(".."));
			files.addAll(fileList);
			arrayAdapter.notifyDataSetChanged();
			changeTitle();
		} catch (NullPointerException e) {
			// Shows accessDeniedMessage when it holds non-empty text, otherwise the platform's
			// unknown-name string.
			String defaultMessage = getContext().getResources().getString(android.R.string.unknownName);
			String message = (!accessDeniedMessage.equals("")) ?  accessDeniedMessage : defaultMessage;
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		}
	}
	private ListView createListView(Context context) {
		ListView listView = new ListView(context);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				FileAdapter adapter = (FileAdapter) parent.getAdapter();
				File file = adapter.getItem(which);
				// The ".." entry is recognised by its absolute path. At the file system root
				// getParentFile is null, so the click does nothing.
				if (file.getAbsolutePath().equals("/..")) {
					File parentDirectory = new File(currentPath).getParentFile();
					if (parentDirectory!=null) {
						currentPath = parentDirectory.getPath();
						RebuildFiles(adapter);
					}
				} else if (file.isDirectory()) {
					currentPath = file.getPath();
					RebuildFiles(adapter);
				} else {
					if (listener!=null) {
						// Reports the full path, then closes the dialog whether or not a listener
						// is set.
						listener.OnSelectedFile(file.toString());
					}
					dialog.dismiss();
				}
			}
		});

		return listView;
	}

	public OpenFileDialog setAccessDeniedMessage(String accessDeniedMessage) {
		this.accessDeniedMessage = accessDeniedMessage;
		return this;
	}

	public OpenFileDialog setFileIcon(Drawable fileIcon) {
		this.fileIcon = fileIcon;
		return this;
	}

	public OpenFileDialog setFolderIcon(Drawable folderIcon) {
		this.folderIcon = folderIcon;
		return this;
	}

	public OpenFileDialog setOpenDialogListener(OpenDialogListener listener) {
		this.listener = listener;
		return this;
	}

	public interface OpenDialogListener {
		void OnSelectedFile(String fileName);
	}

	private class FileAdapter extends ArrayAdapter<File> {
		public FileAdapter(Context context, List<File> files) {
			super(context, android.R.layout.simple_list_item_1, files);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter supplies a TextView from simple_list_item_1, and its text is
			// replaced with the bare name. Background highlighting is applied only to file rows.
			TextView view = (TextView)super.getView(position, convertView, parent);
			File file = getItem(position);
			if (view!=null) {
				view.setTextSize(16);
				view.setText(file.getName());
				view.setCompoundDrawablePadding(16);
				if (file.isDirectory()) {
					setDrawable(view, folderIcon);
				} else {
					setDrawable(view, fileIcon);
					if(selectedIndex == position)
						view.setBackgroundColor(getContext().getResources().getColor(android.R.color.holo_blue_dark));
					else
						view.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
				}
			}
			return view;
		}

		private void setDrawable(TextView view, Drawable drawable) {
			if (view != null) {
				if (drawable != null) {
					// Icons are drawn at a fixed 64 by 64 pixels. A null drawable removes the left
					// icon.
					drawable.setBounds(0, 0, 64, 64);
					view.setCompoundDrawables(drawable, null, null, null);
				} else {
					view.setCompoundDrawables(null, null, null, null);
				}
			}
		}
	}
}
