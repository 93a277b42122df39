/*
 * Holds one catalog entry parsed from a JSON object and maps it onto a per-product folder under
 * the kiosk root, named "." plus the identifier, with publication/ and thumbnails/ subfolders and
 * a publication_<identifier>.zip beside them. Download state is never stored in fields; it is read
 * back from disk each time: which content files exist in publication/, the name of a ".version"
 * marker file and the files' last-modified times. hasUpdate compares the catalog version with the
 * version read from the publication marker.
 */
package com.allalin.kiosk.IAP.model;

import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {

    private static final long serialVersionUID = -1116598610956795893L;
    public String description;
    public String price;
    public String title;
    public String tagline;
    public String identifier;
    public String version;
    public String version_metadata;
    public int coverWidthPx;
    public int coverHeightPx;
    public String publish_date;
    public String isFeatured;
    public String fileSize;
    public String fileType;
    /**
     * When usesCustomStorage is true, DownloadHandler passes this value as the PDF password
     * instead of the hash it derives itself.
     */
    public String contentData;
    public boolean usesCustomStorage;
    /**
     * SimpleDateFormat is not thread-safe, so getFormattedDate locks on this instance while
     * formatting.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
    boolean free;
    
    public Product(){
    	
    }
    
    public Product(JSONObject jsonData) {
		try {
			this.fileSize = jsonData.getString("formatted_file_size");
			this.fileType = jsonData.getString("file_type");

			this.title = jsonData.getString("title");
			this.tagline = jsonData.getString("tagline");
			this.description = jsonData.getString("description");
			this.identifier =jsonData.getString("identifier");
			this.free = jsonData.getBoolean("is_free");
			this.version = jsonData.getString("version");
			this.version_metadata = jsonData.getString("version_metadata");
			this.publish_date  = jsonData.getString("publish_date");
			this.isFeatured = jsonData.getString("is_featured");
			this.usesCustomStorage = jsonData.getBoolean("uses_custom_storage");
			this.contentData = jsonData.getString("content_data");
			this.coverWidthPx = jsonData.getInt("cover_width_px");
			this.coverHeightPx = jsonData.getInt("cover_height_px");
			// The catalog JSON carries no price, so it starts empty and is filled in later through
			// setPrice. For a product that is not free, DownloadHandler treats an empty price as
			// "not available".
			this.price = "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getCoverWidthPx(){
    	return coverWidthPx;
    }

    public int getCoverHeightPx(){
    	return coverHeightPx;
    }
    
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * An empty tagline is replaced by the formatted publish date. A null tagline is returned as
     * null.
     */
    public String getTagline() {
        if (this.tagline != null && this.tagline.isEmpty())
            return getFormattedDate();
        else
            return this.tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPublishDate() {
        return publish_date;
    }

    /**
     * For example, publish_date "3600" becomes 3600000 ms and is formatted as a two-digit day,
     * full month name and four-digit year, using the device's default time zone and locale. A
     * non-numeric value makes parseLong throw NumberFormatException.
     */
    public String getFormattedDate(){
		synchronized (simpleDateFormat) {
			// publish_date holds Unix time in seconds
			long unixTime = Long.parseLong(this.getPublishDate())*1000;

			Timestamp stamp = new Timestamp(unixTime);
			Date date = new Date(stamp.getTime());

			return simpleDateFormat.format(date);
		}
    }
    
    public void setPublishDate(String publish_date) {
        this.publish_date = publish_date;
    }

    public String getVersionMetadata() {
        return version_metadata;
    }

    public void setVersionMetadata(String version_metadata) {
        this.version_metadata = version_metadata;
    }

    /**
     * All the path getters build on the same hidden product folder. The methods here do not create
     * it; createAllFolders does.
     */
    public File getPath() {
        return new File(KioskLocation.getKioskRootFolder() + "/." + identifier + "/publication/");
    }

    public File getThumbnailPath() {
        return new File(KioskLocation.getKioskRootFolder() + "/." + identifier + "/thumbnails/");
    }

    public File getZipFilePath() {
        return new File(KioskLocation.getKioskRootFolder() + "/." + identifier + "/publication_" + identifier + ".zip");
    }

    /**
     * The publication/downloadfile marker is checked by DownloadHandler so that a download left
     * unfinished is noticed even when no task is running for it.
     */
    public boolean hasDownloadBusyFile() {
        File busyFile = new File(getPath().toString() + "/downloadfile");
        return busyFile.exists();
    }

    /**
     * As a side effect, this creates the product folder. It returns -1 when there is no zip, and
     * DownloadHandler treats that value as stale and starts a download again.
     */
    public long zipfileLastModified() {

        File publicationDir = new File(KioskLocation.getKioskRootFolder() + "/." + identifier + "/");
        publicationDir.mkdirs();

        File zipFile = new File(publicationDir.toString() + "/publication_" + identifier + ".zip");
        if (zipFile.exists()) {
            return zipFile.lastModified();
        } else {
            return -1;
        }
    }

    /**
     * Same as zipfileLastModified, but checks publication/publication.pdf, which PDF products are
     * tracked by.
     */
    public long pdffileLastModified() {

        File publicationDir = new File(KioskLocation.getKioskRootFolder() + "/." + identifier + "/");
        publicationDir.mkdirs();

        File pdfFile = new File(publicationDir.toString() + "/publication/publication.pdf");
        if (pdfFile.exists()) {
            return pdfFile.lastModified();
        } else {
            return -1;
        }
    }

    /**
     * A product counts as downloaded when publication/ holds a file named publication*.xml or
     * publication.pdf. A missing or empty folder gives false.
     */
    public boolean downloaded() {
        File[] files = getPath().listFiles();
        if (files == null || files.length == 0)
            return false;
        else {
            for (File file : files) {
                if (file.getName().startsWith("publication") && file.getName().endsWith(".xml")) {
                    return true;
                } else if (file.getName().equals("publication.pdf")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the name part before ".version" of the first marker file found in publication/
     * (true) or thumbnails/ (false). It returns "" when the folder is missing or has no marker.
     * Listing order is not defined, so with several markers any one may win.
     */
    public String getDownloadedVersion(boolean publicationPath) {
        File[] files = publicationPath ? getPath()
                .listFiles() : getThumbnailPath().listFiles();

        String version = "";
        if (files != null) {
            for (File f : files) {
                if (f.getName().contains(".version")) {
                    // split takes a regex, so the dot matches any character. "1.2.version" gives
                    // ["1.2"]; a file named exactly ".version" gives an empty array, hence the
                    // length check.
                    String[] parts = f.getName().split(".version");
                    if (parts.length == 0) {
                        return "";
                    } else {
                        return parts[0];
                    }
                }
            }
        }
        return version;
    }

    /**
     * Renames each marker in thumbnails/ to the current version_metadata. For example, "2.version"
     * becomes "3.version" when version_metadata is "3".
     */
    public void updateThumbnailVersionNumber() {
        File[] files = getThumbnailPath().listFiles();

        for(File file : files) {
            if(file.getName().contains(".version")) {
                file.renameTo(new File(getThumbnailPath(), version_metadata + ".version"));
            }
        }
    }

    public String getDownloadedPublicationVersion() {
        return getDownloadedVersion(true);
    }

    public String getDownloadedThumbnailsVersion() {
        return getDownloadedVersion(false);
    }

    /**
     * Returns null when no cover has been downloaded yet, so callers must check for it.
     */
    public File getCoverImageFile() {
        File coverImage = new File(getThumbnailPath(), "cover.png");
        if (coverImage.exists()) {
            return coverImage;
        } else
            return null;
    }

    public File getImageUrl() {
        return getCoverImageFile();
    }

    /**
     * Removes the publication folder and the zip but leaves thumbnails/, so the cover and its
     * version marker survive an update.
     */
    public void delete() {
        LocalyticsHelper.tagEvent("DeletedIssue", this.getIdentifier());
        File publication = getPath();
        KioskUtil.deleteRecursive(publication);

        File zipFile = getZipFilePath();
        if (zipFile.exists()) {
            zipFile.delete();
        }


    }

    /**
     * mkdir creates only one level, so the parent of the kiosk root must already exist.
     */
    public void createAllFolders() {
        // root may maybe not exist yet

        File path = new File(KioskLocation.getKioskRootFolder() + "/");
        path.mkdir();

        File publicationNum = new File(path + "/" + this.identifier);
        File publicationDot = new File(path + "/." + this.identifier);

        // Moves a product folder stored without the leading dot to the hidden name, so its
        // existing content is kept.
        if (publicationNum.exists()) {
            publicationNum.renameTo(publicationDot);
        } else {
            publicationDot.mkdir();
        }

        File thumbnailsPath = new File(publicationDot + "/thumbnails");
        thumbnailsPath.mkdir();

        File publicationPath = new File(publicationDot + "/publication");
        publicationPath.mkdir();
    }

    /**
     * With no publication marker, the downloaded version is "", so any non-empty catalog version
     * reports an update.
     */
    public boolean hasUpdate() {
        return !this.getVersion().equals(this.getDownloadedPublicationVersion());
    }


}
