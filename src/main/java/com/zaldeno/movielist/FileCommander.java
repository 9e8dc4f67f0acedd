/*
 * Holds a list of target files and runs a move, copy or unzip of that list into a destination
 * directory on a background thread; it also offers create-directory, rename and delete. Each
 * background run goes through CommandRunner, which checks existing destinations against the
 * overwrite option, hands each file to moveFile, copyFile or unzipFile, and reports names,
 * progress, errors or completion as messages to the caller's Handler. The volatile mCommanding and
 * mCancel flags are shared between the worker thread and callers of isCommanding and cancel. Files
 * handled successfully are pruned from the target list, so a later call works only on what
 * remains.
 */
package com.zaldeno.movielist;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileCommander {
	public static final int NONE = 0;
	public static final int MOVE = 1;
	public static final int COPY = 2;
	public static final int UNZIP = 3;

	public static final int OVERWRITE_INVALID = -1;
	public static final int OVERWRITE_ONCE = 0;
	public static final int OVERWRITE_YES_TO_ALL = 1;
	public static final int OVERWRITE_NO_TO_ALL = 2;

	public static final int NO_ERROR = 0;
	public static final int NO_ERROR_BUT_CANCELED = -1;
	public static final int ERROR_UNKNOWN = -2;
	public static final int ERROR_FILE_EXISTS = -3;
	public static final int ERROR_FILE_NOT_EXISTS = -4;
	public static final int ERROR_FILE_UNWRITABLE = -5;
	public static final int ERROR_FILE_UNREADABLE = -6;
	public static final int ERROR_NULL_TARGET = -7;
	public static final int ERROR_NULL_DESTINATION = -8;

	/**
	 * Files shorter than 10 MiB (10,485,760 bytes) are copied through FileChannel transfer; files
	 * of that size or larger go through streams.
	 */
	private static final long CHANNEL_COPY_LIMIT = 10 * 1024 * 1024;
	private Handler mCallerHandler;
	private List<File> mTargetList = new ArrayList<File>();
	private Context mContext = null;
	private volatile boolean mCommanding;
	private volatile boolean mCancel;
	/**
	 * Starts unset, so a move or copy that meets an existing destination stops with
	 * ERROR_FILE_EXISTS until the caller picks an option with setOverwrite.
	 */
	private int mOverwrite = OVERWRITE_INVALID;
	private int mLastError = NO_ERROR;

	private static final String TAG = "FileCommander";

	/**
	 * Runs one command over the whole target list on its own thread; it reads mTargetList and
	 * mOverwrite and prunes mTargetList when it ends.
	 */
	private class CommandRunner implements Runnable, Commandable {
		private int command;
		private String dirPath;

		public CommandRunner(String dirPath, int command) {
			this.dirPath = dirPath;
			this.command = command;
		}

		@Override
		public boolean command(File target, File destination) {
			// Any command value other than MOVE, COPY or UNZIP counts as a failure.
			return (command == MOVE) ? moveFile(target, destination)
					: (command == COPY) ? copyFile(target, destination)
							: (command == UNZIP) ? unzipFile(target, destination)
									: false;
		}

		@Override
		public void run() {
			mCommanding = true;
			// A cancel ends only the run it came in; the next run starts afresh.
			mCancel = false;
			List<File> completedList = new ArrayList<File>();
			File destDir = new File(dirPath);
			int completedCount = 0;
			int totalCount = mTargetList.size();

			for (File target : mTargetList) {
				if (mCancel)
					break;

				// Message 101 carries the name of the file about to be handled.
				if (mCallerHandler != null)
					mCallerHandler.sendMessage(mCallerHandler.obtainMessage(101, target.getName()));

				File destination = null;
				boolean result;

				if ((command == MOVE) || (command == COPY)) {
					// Determines whether the file already exists in the
					// destination directory
					destination = new File(destDir, target.getName());
					if (destination.exists()) {
						switch (mOverwrite) {
						case OVERWRITE_INVALID:
							// The caller didn't set the overwrite option,
							// return immediately
							mTargetList.removeAll(completedList);
							setLastError(ERROR_FILE_EXISTS);
							if (mCallerHandler != null)
								mCallerHandler.sendMessage(mCallerHandler.obtainMessage(ERROR_FILE_EXISTS, target.getName()));
							mCommanding = false;
							return;

						case OVERWRITE_ONCE:
							// Overwrites this file only and resets the option
							mOverwrite = OVERWRITE_INVALID;
							break;

						case OVERWRITE_YES_TO_ALL:
							// Overwrites the existing file
							break;

						case OVERWRITE_NO_TO_ALL:
							// The caller doesn't want to overwrite, skip this
							// file
							completedList.add(target);
							completedCount++;
							continue;
						}
					}
				} else if (command == UNZIP) {
					// Unzip gets the directory itself, since entries are placed under it by their
					// own names.
					destination = destDir;
				}

				result = command(target, destination);

				if (result) {
					completedList.add(target);
					completedCount++;
					// Percentage of the whole list done; e.g. 3 of 8 files gives 100 * 0.375 = 37.
					// Progress values are never negative while the error codes are, so the handler
					// can tell them apart.
					int progress = (int) (100 * ((double) completedCount / totalCount));
					if (mCallerHandler != null)
						mCallerHandler.sendEmptyMessage(progress);
				} else {
					// Unzip failures are always reported as ERROR_UNKNOWN; for move and copy the
					// cause is worked out from the state of the two files after the failure.
					int cause = (command == UNZIP) ? ERROR_UNKNOWN : getErrorCause(target, destination);
					setLastError(cause);
					if (mCallerHandler != null)
						mCallerHandler.sendEmptyMessage(cause);
					// Files done before the failure are dropped, so a retry takes only what is left.
					mTargetList.removeAll(completedList);
					mCommanding = false;
					return;
				}
			}

			// The loop may also have ended through cancel, which is reported as
			// NO_ERROR_BUT_CANCELED instead of 100.
			if (mCancel) {
				setLastError(NO_ERROR_BUT_CANCELED);
				if (mCallerHandler != null)
					mCallerHandler.sendEmptyMessage(NO_ERROR_BUT_CANCELED);
			} else {
				setLastError(NO_ERROR);
				if (mCallerHandler != null)
					mCallerHandler.sendEmptyMessage(100);
			}
			// Removes commanded list
			mTargetList.removeAll(completedList);
			mCommanding = false;
		}
	};

	private interface Commandable {
		public boolean command(File target, File destination);
	}

	/**
	 * The single path or File constructors seed the list with one target; the array forms add
	 * every entry in order, and a null File or null array leaves the list empty.
	 */
	public FileCommander(Context context, String targetPath) {
		this(context, new File(targetPath));
	}

	public FileCommander(String targetPath) {
		this(null, targetPath);
	}

	public FileCommander(File target) {
		this(null, target);
	}

	public FileCommander(Context context, File target) {
		mContext = context;
		if (target != null)
			mTargetList.add(target);
	}

	public FileCommander(String[] targetPathList) {
		this(null, targetPathList);
	}

	public FileCommander(File[] targetList) {
		this(null, targetList);
	}

	public FileCommander(Context context, String[] targetPathList) {
		mContext = context;
		if (targetPathList != null) {
			for (int i = 0; i < targetPathList.length; i++)
				mTargetList.add(new File(targetPathList[i]));
		}
	}

	public FileCommander(Context context, File[] targetList) {
		mContext = context;
		if (targetList != null) {
			for (int i = 0; i < targetList.length; i++)
				mTargetList.add(targetList[i]);
		}
	}

	/**
	 * Creates newDirName inside the last target, or inside its parent when the last target is a
	 * file; mkdir makes a single level only.
	 */
	public boolean createDirectory(String newDirName) {
		File target = getLastTarget();
		if (target == null) {
			setLastError(ERROR_NULL_TARGET);
			return false;
		}
		if (target.isFile())
			target = target.getParentFile();

		File destination = new File(target, newDirName);
		if (destination.mkdir()) {
			setLastError(NO_ERROR);
			return true;
		} else {
			// Only failures are sent to the handler; success just records NO_ERROR.
			int cause = getErrorCause(target, destination);
			setLastError(cause);
			if (mCallerHandler != null)
				mCallerHandler.sendEmptyMessage(cause);
			return false;
		}
	}

	/**
	 * Renames the last target within its own directory; an empty list returns false without
	 * touching the last error.
	 */
	public boolean rename(String newName) {
		File target = getLastTarget();
		if (target == null)
			return false;

		File destination = new File(target.getParentFile(), newName);
		if (target.renameTo(destination)) {
			setLastError(NO_ERROR);
			return true;
		} else {
			int cause = getErrorCause(target, destination);
			setLastError(cause);
			if (mCallerHandler != null)
				mCallerHandler.sendEmptyMessage(cause);
			return false;
		}
	}

	/**
	 * Deletes every target, emptying directories first; targets already gone count as done.
	 * Returns true only when the list ends up empty, with failures left in it for another try.
	 */
	public boolean delete() {
		List<File> taskedList = new ArrayList<File>();

		for (File target : mTargetList) {
			if (!target.exists()) {
				taskedList.add(target);
				continue;
			}

			if (target.isDirectory()) {
				// Children go first, because a directory can only be removed once empty; failures
				// inside are ignored here and show up as the directory's own delete failing.
				delete(target.listFiles());
			}
			{
				if (delete(target)) {
					taskedList.add(target);
				}
			}
		}

		mTargetList.removeAll(taskedList);
		return mTargetList.isEmpty();
	}
	
	// Deletes the file and keeps the media store in sync for video files.
	private boolean delete(File targetfile) {
		// From KitKat on, removal goes through Util.deleteVideoFile with the context, and success
		// needs both a positive count from it and the file really being gone afterwards.
		boolean isKitKat = Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT;
		boolean ret = false;
		if (isKitKat) {
			int delcnt = 0;
			delcnt = Util.deleteVideoFile(mContext, targetfile.getAbsolutePath());
			if (delcnt>0) {
				if (!targetfile.exists()) ret = true;
			}
		} else {
			// Before KitKat the file is deleted directly; then, for a name whose MIME type starts
			// with video/, Util.deleteVideoFile is also called with the path and its result
			// ignored.
			ret = targetfile.delete();
			if (ret && mContext!=null) {
				String mimetype = Util.chooseMimeTypeFromFilename(targetfile.getName());
				if (mimetype!=null) {
					mimetype = mimetype.toLowerCase();
						if (mimetype.startsWith("video/")) {
						Util.deleteVideoFile(mContext, targetfile.getAbsolutePath());
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Deletes each entry depth first, ignoring single failures; returns false only when the
	 * listing was null.
	 */
	private boolean delete(File[] targetList) {
		if (targetList == null)
			return false;

		for (int i = 0; i < targetList.length; i++) {
			if (targetList[i].isDirectory())
				delete(targetList[i].listFiles());

			delete(targetList[i]);
		}

		return true;
	}
	
	/**
	 * Stops at the first file that cannot be removed and returns false; targets deleted before
	 * that stay in the list, because pruning happens only after a full pass.
	 */
	public boolean deleteExitOnFailure() {
		List<File> toBeRemoved = new ArrayList<File>();

		for (File target : mTargetList) {
			if ((!target.isDirectory()) || deleteExitOnFailure(target.listFiles())) {
				if (delete(target)) {
					toBeRemoved.add(target);
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		mTargetList.removeAll(toBeRemoved);
		return mTargetList.isEmpty();
	}

	/**
	 * A null listing, as listFiles gives for a directory it cannot read, counts as failure here,
	 * unlike in delete(File[]).
	 */
	private boolean deleteExitOnFailure(File[] targetList) {
		if (targetList == null) return false;
		for (int i = 0; i < targetList.length; i++) {
			if ((!targetList[i].isDirectory()) || deleteExitOnFailure(targetList[i].listFiles())) {
				if (!delete(targetList[i])) return false;
			} else
				return false;	
		}
		return true;
	}

	/**
	 * Move, copy and unzip each store the handler and start a new thread, returning at once;
	 * isCommanding and the handler messages tell when the run ends.
	 */
	public void move(String destinationDirPath, Handler callerHandler) {
		mCallerHandler = callerHandler;
		new Thread(new CommandRunner(destinationDirPath, MOVE)).start();
	}

	private boolean moveFile(File target, File destination) {
		// A plain rename, which can fail where the platform cannot rename, such as across file
		// systems; the runner then reports the failure.
		return target.renameTo(destination);
	}

	public void copy(String destinationDirPath, Handler callerHandler) {
		mCallerHandler = callerHandler;
		new Thread(new CommandRunner(destinationDirPath, COPY)).start();
	}

	private boolean copyFile(File target, File destination) {
		return (target.length() < CHANNEL_COPY_LIMIT) ? copyFileViaChannels(target, destination) : copyFileViaStreams(target, destination);
	}

	/**
	 * Writes to the destination name plus .copying and renames it over the destination only after
	 * the whole file was written, so a failed or canceled copy leaves no partial file under the
	 * final name.
	 */
	private boolean copyFileViaChannels(File target, File destination) {
		mCommanding = true;
		File tmpDest = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			tmpDest = new File(destination.getAbsolutePath() + ".copying");
			inChannel = new FileInputStream(target).getChannel();
			outChannel = new FileOutputStream(tmpDest).getChannel();

			int maxCount = 64 * 1024;
			long size = inChannel.size();
			long position = 0;

			// transferTo may move fewer bytes than the 64 KiB asked for, so position advances by
			// what it returns; mCancel is checked between chunks.
			while (position < size && !mCancel)
				position += inChannel.transferTo(position, maxCount,
						outChannel);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			if (tmpDest != null)
				tmpDest.delete();

			return false;
		} finally {
			try {
				if (inChannel != null)
					inChannel.close();

				if (outChannel != null)
					outChannel.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// A canceled copy removes the temporary file yet still returns true; the runner then sees
		// mCancel at its next loop check.
		if (mCancel) {
			if (tmpDest != null)
				tmpDest.delete();
		} else if (!tmpDest.renameTo(destination)) {
			tmpDest.delete();
			return false;
		}

		mCommanding = false;

		return true;
	}

	private boolean copyFileViaStreams(File target, File destination) {
		mCommanding = true;
		final int BUFFER_SIZE = 64 * 1024;
		byte[] buffer = new byte[BUFFER_SIZE];
		File tmpDest = null;
		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			tmpDest = new File(destination.getAbsolutePath() + ".copying");
			in = new FileInputStream(target);
			out = new FileOutputStream(tmpDest);

			long position = 0;

			// read returns -1 at end of stream; a zero-length read just yields and tries again.
			for (int doneCnt = 0; (doneCnt = in.read(buffer, 0, BUFFER_SIZE)) >= 0 && !mCancel;) {
				if (doneCnt == 0) {
					Thread.yield();
					continue;
				}

				out.write(buffer, 0, doneCnt);
				position += doneCnt;
			}

			out.flush();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			if (tmpDest != null)
				tmpDest.delete();

			return false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			if (tmpDest != null)
				tmpDest.delete();

			return false;
		} finally {
			try {
				if (in != null)
					in.close();

				if (out != null)
					out.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if (mCancel) {
			if (tmpDest != null)
				tmpDest.delete();
		} else if (!tmpDest.renameTo(destination)) {
			tmpDest.delete();
			return false;
		}

		mCommanding = false;

		return true;
	}

	public void unzip(String destinationDirPath, Handler callerHandler) {
		mCallerHandler = callerHandler;
		new Thread(new CommandRunner(destinationDirPath, UNZIP)).start();
	}

	/**
	 * Extracts every entry under destDir, writing each file to its path plus .unzipping and
	 * renaming it into place once fully read.
	 */
	private boolean unzipFile(File target, File destDir) {
		mCommanding = true;
		File tmpDest = null;
		ZipInputStream zis = null;
		BufferedOutputStream dest = null;

		try {
			String destPath = destDir.getAbsolutePath();
			String destCanonical = destDir.getCanonicalPath();
			// The trailing separator keeps a sibling such as /a/bc from matching as if it lay
			// inside /a/b.
			String destPrefix = destCanonical.endsWith(File.separator) ? destCanonical : destCanonical + File.separator;
			FileInputStream fis = new FileInputStream(target.getAbsolutePath());

			CheckedInputStream checksum = new CheckedInputStream(fis, new Adler32());
			zis = new ZipInputStream(new BufferedInputStream(checksum));
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) {
				String currPath = destPath + File.separator + zipEntry.getName();
				String entryCanonical = new File(currPath).getCanonicalPath();
				// Rejects any entry whose canonical path is neither the destination itself nor
				// under it, e.g. a name holding ../ that climbs out; the whole unzip then fails.
				if (!entryCanonical.equals(destCanonical) && !entryCanonical.startsWith(destPrefix)) {
					zis.close();
					throw new IOException("Zip entry is outside of the destination directory: " + zipEntry.getName());
				}
				// A folder entry only makes its folder.
				if (zipEntry.isDirectory()) {
					new File(currPath).mkdirs();
					continue;
				}
				tmpDest = new File(currPath + ".unzipping");

				// Parent directories of the entry are made before the temporary file is opened.
				FilePath.createPathDirectories(currPath);

				FileOutputStream fos = new FileOutputStream(tmpDest);

				dest = new BufferedOutputStream(fos, 2048);
				byte data[] = new byte[2048];
				int count;

				// For each file entry the handler gets message 101 with the entry text, then 0,
				// and then 99 once the file is in place.
				if (mCallerHandler != null) {
					mCallerHandler.sendMessage(mCallerHandler.obtainMessage(
							101, zipEntry.toString()));
					mCallerHandler.sendEmptyMessage(0);
				}

				while ((count = zis.read(data, 0, 2048)) != -1 && !mCancel)
					dest.write(data, 0, count);

				dest.flush();
				dest.close();

				// On cancel the partial entry is removed and the unzip stops, still returning
				// true.
				if (mCancel) {
					if (tmpDest != null)
						tmpDest.delete();

					break;
				} else {
					if (!tmpDest.renameTo(new File(currPath)))
						throw new IOException("Cannot rename " + tmpDest + " to " + currPath);
					if (mCallerHandler != null)
						mCallerHandler.sendEmptyMessage(99);
				}
			}
			zis.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			if (tmpDest != null)
				tmpDest.delete();

			return false;
		} catch (IOException ie) {
			ie.printStackTrace();
			if (tmpDest != null)
				tmpDest.delete();

			return false;
		} finally {
			try {
				if (dest != null)
					dest.close();

				if (zis != null)
					zis.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		mCommanding = false;
		return true;
	}

	/**
	 * True while targets remain, as after construction or after a command that failed part way.
	 */
	public boolean canPaste() {
		return !mTargetList.isEmpty();
	}

	public boolean isCommanding() {
		return mCommanding;
	}

	/**
	 * Only sets the flag; the worker checks it between files and between copy or unzip chunks.
	 */
	public void cancel() {
		mCancel = true;
	}

	/**
	 * Create-directory and rename act on this last target only.
	 */
	private File getLastTarget() {
		int size = mTargetList.size();
		return (size == 0) ? null : mTargetList.get(size - 1);
	}

	public void setOverwrite(int overwrite) {
		mOverwrite = overwrite;
	}

	public int getLastError() {
		return mLastError;
	}

	private void setLastError(int result) {
		mLastError = result;
	}

	/**
	 * The checks run in order and the first match decides; e.g. a missing target gives
	 * ERROR_FILE_NOT_EXISTS whatever the destination. canWrite is false for a destination that
	 * does not exist, so ERROR_FILE_UNWRITABLE is returned before ERROR_FILE_EXISTS is tested.
	 */
	private int getErrorCause(File target, File destination) {
		// Determines the cause of the error
		return (target == null) ? ERROR_NULL_TARGET :
			(!target.exists()) ? ERROR_FILE_NOT_EXISTS :
				(!target.canRead()) ? ERROR_FILE_UNREADABLE :
					(destination == null) ? ERROR_NULL_DESTINATION :
						(!destination.canWrite()) ? ERROR_FILE_UNWRITABLE :
							(destination.exists()) ? ERROR_FILE_EXISTS : ERROR_UNKNOWN;
	}
}
