/*
 * Hands other apps read-only file descriptors for stored attachments and sounds. onCreate
 * registers two URI patterns on a shared static matcher. openFile matches the incoming URI and
 * passes its last segment to openAttachment or openSound. Each of those checks the id against a
 * pattern, resolves it to a file and confirms with checkPathWithin that the file lies under the
 * expected folder. buildUri produces the URIs whose trailing display name openAttachment strips
 * and query reports, while getType and query derive the MIME type from the extension after the
 * last dot.
 */
package net.talrorex.pushover.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import core.AttachmentStorage;
import core.RingtoneItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Serves attachment and sound files read-only under the authority "net.talrorex.pushover.files".
 * Code 1 matches Attachments/<id>[-<name>] and code 2 matches Sounds/<id>. Inserts, updates and
 * deletes always throw.
 */
public class PushoverFileContentProvider extends ContentProvider {
    /**
     * The code 0 given to the constructor is what match returns for the bare root URI; openFile
     * treats it, like the no-match result, as an unknown type.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(0);
    // strictly speaking the attachmentIdPattern is not needed because id validation is
    // already done by checkPathWithin, but this is just double protection
    private static final Pattern attachmentIdPattern = Pattern.compile("[A-Za-z0-9]+");
    // sound ids are restricted to letters, digits, dots and underscores
    private static final Pattern soundIdPattern = Pattern.compile("[A-Za-z0-9._]+");

    /**
     * Resolves both paths canonically, which collapses ".." and symbolic links, and accepts the
     * file only if its path begins with the folder path plus a separator. The added separator
     * makes a sibling such as "Attachments2/x" fail against "Attachments", and the folder itself
     * also fails. Any IOException becomes FileNotFoundException because that is the only checked
     * exception openFile may throw.
     */
    private static void checkPathWithin(File file, File dir) throws FileNotFoundException {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(dirPath)) {
                throw new FileNotFoundException("path escapes " + dir.getName());
            }
        } catch (IOException e) {
            throw new FileNotFoundException("could not canonicalize path");
        }
    }

    // the display name, if any, is appended after a hyphen; openFile() strips it off again
    public static Uri buildUri(String baseUri, String objectId, String objectDisplayName) {
        // baseUri must already end with a slash because the pieces are joined directly. Example:
        // base ".../Attachments/", id "abc123" and name "photo.jpg" give
        // ".../Attachments/abc123-photo.jpg"; a null or empty name gives ".../Attachments/abc123".
        return Uri.parse(baseUri + objectId
                + (objectDisplayName != null && !objectDisplayName.equals("") ? "-" + objectDisplayName : ""));
    }

    @Override
    public boolean onCreate() {
        // "*" matches exactly one path segment, so the id, plus the name for attachments, is
        // always the last segment, and deeper paths match neither pattern.
        uriMatcher.addURI("net.talrorex.pushover.files", "Attachments/*", 1);
        uriMatcher.addURI("net.talrorex.pushover.files", "Sounds/*", 2);
        return true;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // parse the uri
        String uriPath = uri.getEncodedPath();
        // Only the text after the last slash is kept; for ".../Attachments/abc123-photo.jpg" that
        // is "abc123-photo.jpg", and its extension "jpg" selects the type.
        uriPath = uriPath.substring(uriPath.lastIndexOf("/") + 1);

        // get type by extension, extension is after the last dot
        int pos = uriPath.lastIndexOf('.');
        if (pos >= 0) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(uriPath.substring(pos + 1));
        }
        // A segment with no dot, such as a bare attachment id, yields null, meaning the type is
        // unknown; MimeTypeMap also returns null for extensions it does not know.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // validate mode
        if (!"r".equals(mode)) {
            // Anything other than exactly "r", including "rw" or "w", is refused, and both open
            // paths use MODE_READ_ONLY, so no writable descriptor is ever returned.
            throw new FileNotFoundException("Bad mode for " + uri + ": " + mode);
        }

        switch (uriMatcher.match(uri)) {
            case 1: // Attachments/<id>-<name>
                // getLastPathSegment returns the decoded segment, e.g. "abc123-photo.jpg", which
                // still carries the display name.
                return openAttachment(uri.getLastPathSegment(), mode);
            case 2: // Sounds/<id>
                return openSound(uri.getLastPathSegment(), mode);
            default:
                throw new FileNotFoundException("unknown type");
        }
    }

    /**
     * Cuts the display name at the first hyphen, then accepts only a non-empty run of ASCII
     * letters and digits. So "abc123-photo.jpg" opens the file "abc123" in the attachment folder,
     * while "-photo.jpg" leaves an empty id and is refused. A missing file makes
     * ParcelFileDescriptor.open throw FileNotFoundException.
     */
    private ParcelFileDescriptor openAttachment(String segment, String mode)
            throws FileNotFoundException {
        // parse the URI
        if (segment == null) {
            throw new FileNotFoundException("missing attachment id");
        }

        // chop off the file name after the first hyphen
        int hyphenPosition = segment.indexOf('-');
        if (hyphenPosition >= 0) {
            segment = segment.substring(0, hyphenPosition);
        }

        // validate the ID to prevent path traversal
        if (!attachmentIdPattern.matcher(segment).matches()) {
            throw new FileNotFoundException("invalid attachment id");
        }

        File dir = AttachmentStorage.getDirectory(this.getContext());
        File file = new File(dir, segment);
        checkPathWithin(file, dir);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Sound ids may hold letters, digits, dots and underscores but no slash, and must be known to
     * RingtoneItem.fromId. The opened path comes from the item's location, not from the id, so the
     * id only selects an entry.
     */
    private ParcelFileDescriptor openSound(String soundId, String mode)
            throws FileNotFoundException {
        if (soundId == null) {
            throw new FileNotFoundException("missing sound id");
        }
        if (!soundIdPattern.matcher(soundId).matches()) {
            throw new FileNotFoundException("invalid sound id");
        }

        RingtoneItem item = RingtoneItem.fromId(this.getContext(), soundId);
        if (item == null) {
            throw new FileNotFoundException("unknown sound " + soundId);
        }

        File file = new File(item.getLocation(getContext()).getPath());
        // getExternalFilesDir returns null when shared storage is unavailable; the containment
        // check runs only when this folder resolves.
        File dir = this.getContext().getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
        if (dir != null) {
            checkPathWithin(file, dir);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Builds one synthetic row from the URI text alone without touching any file, so a row comes
     * back even for an id that has no file.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String whereClause, String[] whereArgs,
            String sortOrder) {
        // parse the uri
        String uriPath = uri.getEncodedPath();
        uriPath = uriPath.substring(uriPath.lastIndexOf("/") + 1);

        // Everything after the first hyphen is the display name; with no hyphen indexOf gives -1,
        // and the whole segment, e.g. "abc123", is used.
        String displayName = uriPath.substring(uriPath.indexOf("-") + 1);

        // get mimetype, based on extension, extension is after last dot
        String mimetype = "";
        int pos = uriPath.lastIndexOf('.');
        if (pos >= 0) {
            String extension = uriPath.substring(pos + 1);
            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        // Covers both a segment without an extension and an extension that MimeTypeMap does not
        // know.
        if (mimetype == null || mimetype.equals("")) {
            // reset to defaults
            mimetype = "application/octet-stream";
        }

        if (projection == null) {
            projection = new String[] {"_id", "_data", "mime_type", "_display_name"};
        }
        MatrixCursor cursor = new MatrixCursor(projection);

        MatrixCursor.RowBuilder builder = cursor.newRow();
        // RowBuilder.add fills the next column on each call, so values are added in exactly the
        // projection's order.
        for (String col : projection) {
            switch (col) {
                case "_id":
                    builder.add(1);
                    break;
                case "_data":
                    builder.add("...");
                    break;
                case "mime_type":
                    builder.add(mimetype);
                    break;
                case "_display_name":
                    builder.add(displayName);
                    break;
                default: // unknown columns stay null so the others keep their places
                    builder.add(null);
                    break;
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
