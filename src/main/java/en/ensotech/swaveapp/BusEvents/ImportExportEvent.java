/*
 * Defines the messages of settings import and export: requests (ImportSettingsFromFileEvent,
 * ExportSettingsToFileEvent), completion notices, and one error event tagged with ERROR_TYPE.
 * IMPORT_SOURCE separates an external file from an internal preset; the import request expresses
 * that choice as a Uri or a preset id, while the finished and error events name it with
 * IMPORT_SOURCE.
 */
package en.ensotech.swaveapp.BusEvents;

import android.net.Uri;

public class ImportExportEvent {

    public enum ERROR_TYPE {
        IMPORT_ERROR,
        EXPORT_ERROR
    }

    /**
     * Error during import/export occurred
     */
    public static class ImportExportErrorEvent {
        private ERROR_TYPE mType;
        private IMPORT_SOURCE mImportSource;

        public ImportExportErrorEvent(ERROR_TYPE type) {
            // Errors created without a source get a null import source, so getImportSource can
            // return null.
            this(type, null);
        }

        public ImportExportErrorEvent(ERROR_TYPE type, IMPORT_SOURCE importSource) {
            mType = type;
            mImportSource = importSource;
        }

        public ERROR_TYPE getType() { return mType; }
        public IMPORT_SOURCE getImportSource() { return mImportSource; }
    }

    /**
     * Import of settings finished
     */
    public static class ImportSettingsFinishedEvent {
        private final IMPORT_SOURCE mSource;
        private final int mUpdatedCount;

        public ImportSettingsFinishedEvent(IMPORT_SOURCE source, int updatedCount) {
            mSource = source;
            mUpdatedCount = updatedCount;
        }

        public IMPORT_SOURCE getSource(){ return mSource; }
        public int getUpdatedCount(){ return mUpdatedCount; }

    }

    /**
     * Export of settings to file finished
     */
    public static class ExportSettingsFinishedEvent {}


    public enum IMPORT_SOURCE {
        EXTERNAL_FILE,
        INTERNAL_FILE
    }


    /**
     * Import settings from external file or internal preset
     */
    public static class ImportSettingsFromFileEvent {
        private final Uri mUri;
        private final int mPresetId;

        /**
         * Only one of the two fields is meaningful: this constructor leaves presetId at 0 and the
         * other leaves the Uri null, so a receiver can branch on getUri() being null.
         */
        public ImportSettingsFromFileEvent(Uri uri) {
            mUri = uri;
            mPresetId = 0;
        }

        public ImportSettingsFromFileEvent(int presetId) {
            mUri = null;
            mPresetId = presetId;
        }

        public Uri getUri(){ return mUri; }
        public int getPresetId(){ return mPresetId; }

    }

    /**
     * Export settings to file
     */
    public static class ExportSettingsToFileEvent {
        private final Uri mUri;
        public ExportSettingsToFileEvent(Uri uri){
            mUri = uri;
        }
        public Uri getUri(){ return mUri; }
    }

}
