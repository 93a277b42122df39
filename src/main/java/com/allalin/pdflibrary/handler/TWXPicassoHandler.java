/*
 * Turns request URIs for PDF pages or JPG/PNG files into bitmaps for Picasso. canHandleRequest and
 * load both split the URI into a decoded path and query parameters through Path, and load then
 * sends paths ending in .pdf to loadPdf and .jpg/.png to loadImage. loadPdf keeps one loaded
 * document and one parsed page per calling thread id in two maps, reusing them while a thread
 * keeps asking for the same file and page; destroyLast closes and empties them. One shared
 * instance comes from getInstance, whose constructor initializes the Foxit SDK, and remote PDFs
 * are fetched through the Downloader given to setDownloader.
 */
package com.allalin.pdflibrary.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.ArrayMap;
import android.util.Log;

import com.foxit.sdk.common.Library;
import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.common.Pause;
import com.foxit.sdk.common.Progressive;
import com.foxit.sdk.pdf.PDFPage;
import com.foxit.sdk.pdf.Renderer;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestHandler;
import com.allalin.pdflibrary.models.TWXPdfContainer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.ResponseBody;

public class TWXPicassoHandler extends RequestHandler {

    static {
        // The native library loads when the class is first initialized, so it is present before
        // the constructor calls into the SDK.
        System.loadLibrary("rdk");
    }

    /**
     * Keyed by thread id: the parsed page each thread last rendered, kept open so a repeat request
     * for that page skips parsing.
     */
    private HashMap<Long, PDFPage> pdfPages;
    /**
     * Keyed by thread id like pdfPages; each new request's path is compared with the stored
     * container's path to decide reuse.
     */
    private HashMap<Long, TWXPdfContainer> pdfDocs;
    private static TWXPicassoHandler handler;
    /**
     * Created with default options and passed to every region decode in loadImage.
     */
    private BitmapFactory.Options bitmapOptions;
    private Downloader downloader;
    /**
     * The application context is kept rather than the caller's, so a short-lived context is not
     * held for as long as the singleton lives; it is used to open assets.
     */
    private Context appContext;


    /**
     * Creates the instance on the first call only; later calls ignore their context argument.
     */
    public static TWXPicassoHandler getInstance(Context context) throws PDFException {
        if (handler == null) {
            handler = new TWXPicassoHandler(context);
        }
        return handler;
    }

    private TWXPicassoHandler(Context context) throws PDFException {
        pdfPages = new HashMap<>();
        bitmapOptions = new BitmapFactory.Options();
        pdfDocs = new HashMap<>();

        // The SDK must be initialized before any document is loaded; a failure here throws
        // PDFException out of getInstance.
        Library.init("YOUR_FOXIT_SERIAL_NUMBER",
                "YOUR_FOXIT_LICENSE_KEY");

        appContext = context.getApplicationContext();
    }

    /**
     * Until this is called, downloader is null and loadPdf has no client for http or www paths.
     */
    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }


    /**
     * Maps Picasso's network policy flags to OkHttp cache directives: policy 0 adds no
     * CacheControl, a policy forbidding disk reads adds noCache, one forbidding disk writes adds
     * noStore, and both flags add both.
     */
    private static okhttp3.Request createRequest(String url, int networkPolicy) {
        CacheControl cacheControl = null;
        if (networkPolicy != 0) {
            final CacheControl.Builder builder = new CacheControl.Builder();

            if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                builder.noCache();
            }

            if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                builder.noStore();
            }

            cacheControl = builder.build();
        }

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url);

        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }
        return builder.build();
    }


    /**
     * True when every pixel is fully transparent or pure white; a 0x0 bitmap has no pixels and
     * also gives true. All pixels are copied into one int array of width times height entries.
     */
    public static boolean isEmpty(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for (int color : pixels) {
            if (Color.alpha(color) != 0) {
                // A visible pixel ends the scan as soon as any of its colour channels is below
                // 255, e.g. 0xFF000000 returns false at once.
                if(Color.blue(color) != 255 || Color.red(color) != 255 || Color.green(color) != 255) {
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * Each close and release is wrapped on its own, so one failure does not stop the others. Both
     * maps are emptied, so the next request opens its document anew.
     */
    public void destroyLast() {
        // Pages are closed through their documents first, while those documents are still loaded.
        for (Map.Entry<Long, PDFPage> page : this.pdfPages.entrySet()) {
            try {
                page.getValue().getDocument().closePage(page.getValue().getIndex());
            } catch (Exception e) {
            }
        }
        for (Map.Entry<Long, TWXPdfContainer> doc : this.pdfDocs.entrySet()) {
            try {
                doc.getValue().getDoc().release();
            } catch (Exception e) {
            }
        }
        this.pdfPages.clear();
        this.pdfDocs.clear();
    }


    /**
     * Accepts a URI whose decoded path contains ".pdf" anywhere, or whose query has
     * handle_by_twixl=true; load still dispatches by the path's ending, so an accepted path that
     * ends in neither .pdf, .jpg nor .png yields null there. A parse error is logged and counts as
     * not handled.
     */
    @Override
    public boolean canHandleRequest(com.squareup.picasso.Request data) {
        try {
            if(data.uri == null) {
                return false;
            }
            Path path = new Path(data.uri.toString());

            return path.getPath().contains(".pdf") || (path.getParam("handle_by_twixl") != null && path.getParam("handle_by_twixl").equals("true"));
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "PICASSO CRASH:" + data.uri + " CRASHED", e);
        }
        return false;
    }


    /**
     * Splits a URI string at its first '?' into a decoded path and a map of query parameters.
     */
    private class Path {
        private String path;
        private Map<String, String> parameters;

        Path(String uri) {
            this.parameters = new HashMap<>();
            // Without a '?', parameters stays an empty map, so every getParam returns null. The
            // path and each value are decoded once split apart, so an escaped '&' or '?' stays in
            // its part.
            if (uri.indexOf('?') != -1) {
                this.path = Uri.decode(uri.substring(0, uri.indexOf('?')));
                int index = uri.indexOf('?') + 1;

                // Only a URI with a query gets an ArrayMap; the plain-path case keeps the HashMap
                // made above.
                this.parameters = new ArrayMap<>();
                // Each pass reads a name up to the next '=' and a value up to the next '&' or the
                // end; index becomes the position after the next '&', or 0 when none is left,
                // which ends the loop. Example: "f.pdf?page=2&scale=1" gives page=2, then scale=1
                // and index 0. A pair without '=' makes substring throw.
                while (index > 0) {

                    String param = uri.substring(index, uri.indexOf("=", index));

                    String value;
                    if (uri.indexOf('&', index) != -1) {
                        value = uri.substring(uri.indexOf("=", index) + 1, uri.indexOf('&', index));
                    } else {
                        value = uri.substring(uri.indexOf("=", index) + 1);
                    }
                    index = uri.indexOf('&', index) + 1;

                    // Names are stored undecoded and only values are decoded; a repeated name
                    // keeps its last value.
                    parameters.put(param, Uri.decode(value));

                }


            } else {
                this.path = Uri.decode(uri);
            }

        }

        private String getParam(String name) {
            return parameters.get(name);
        }

        String getPath() {
            return this.path;
        }
    }

    private Result loadPdf(Path path, com.squareup.picasso.Request data, int networkPolicy) {
        // Declared outside the try so the catch can drop this thread's cached page and document.
        long id = 0;
        int pageIndex = 0;
        TWXPdfContainer pdfDoc = null;

        try {
            // Stays DISK for assets, local files and cached downloads; only a download with no
            // cache response becomes NETWORK.
            Picasso.LoadedFrom source = Picasso.LoadedFrom.DISK;
            // The cache key is the thread id, so each worker thread keeps its own document and
            // page and threads never share them.
            id = Thread.currentThread().getId();
            String password = "";
            if (path.getParam("page") != null) {
                pageIndex = Integer.parseInt(path.getParam("page"));
            }
            // The default 0.95 shrinks every render slightly; the scale parameter is parsed as a
            // whole number, so a value like "0.5" throws and ends in the catch.
            double scale = 0.95;


            if (path.getParam("scale") != null) {
                scale = Integer.parseInt(path.getParam("scale"));
            }
            if (path.getParam("password") != null) {
                password = path.getParam("password");
            }

            // start-x and start-y are tile offsets in unscaled output pixels; both are later
            // negated and multiplied by scale for the display matrix origin.
            int startX = 0;
            int startY = 0;
            if (path.getParam("start-x") != null) {
                startX = Integer.parseInt(path.getParam("start-x"));
            }
            if (path.getParam("start-y") != null) {
                startY = Integer.parseInt(path.getParam("start-y"));
            }
            boolean fromAssets = false;
            if (path.getParam("assets") != null) {
                fromAssets = path.getParam("assets").equals("true");
            }

            if (path.getParam("tag") != null) {
                Log.d("PICASSO FOXIT", path.getParam("tag"));
            }

            // The cached page is closed when the requested page index or document path differs, or
            // when no document is cached for this thread.
            if (pdfPages.containsKey(id)) {
                PDFPage page = pdfPages.get(id);
                TWXPdfContainer cachedDoc = this.pdfDocs.get(id);
                if (page == null || (page.getIndex() != pageIndex || cachedDoc == null || !cachedDoc.getPath().equals(path.path))) {
                    page.getDocument().closePage(page.getIndex());
                    pdfPages.remove(id);
                }
            }
            // A different path releases the cached document and drops the page entry with it,
            // since that page belongs to the old document. Example: after a.pdf page 3, a request
            // for a.pdf page 4 only replaces the page, while one for b.pdf also replaces the
            // document.
            if (pdfDocs.containsKey(id)) {
                TWXPdfContainer cachedDoc = this.pdfDocs.get(id);
                if (cachedDoc != null && !cachedDoc.getPath().equals(path.path)) {
                    this.pdfDocs.get(id).getDoc().release();
                    pdfDocs.remove(id);
                    pdfPages.remove(id);
                }
            }


            PDFPage page;
            if (pdfDocs.containsKey(id)) {
                pdfDoc = pdfDocs.get(id);
            } else {
                if (fromAssets) {
                    InputStream inputStream = null;
                    try {
                        // An asset that fails to open leaves inputStream null, and the next line
                        // then throws into the catch below.
                        inputStream = appContext.getResources().getAssets().open(path.getPath());

                    } catch (Exception e) {
                    }
                    // The whole asset is taken as available() bytes and read in one call.
                    int length = inputStream.available();
                    byte[] bytes = new byte[length];
                    BufferedInputStream in = new BufferedInputStream(inputStream);
                    in.read(bytes, 0, bytes.length);
                    in.close();
                    inputStream.close();
                    pdfDoc = new TWXPdfContainer(path.path, bytes);
                } else if (path.getPath().startsWith("www.") || path.getPath().startsWith("http") || (path.getPath().startsWith("https") && downloader != null)) {
                    // Remote paths are fetched with cache directives from createRequest; an
                    // unsuccessful response closes its body and throws, ending in the catch.
                    final okhttp3.Response response = downloader.load(createRequest(path.getPath(), networkPolicy));
                    final ResponseBody responseBody = response.body();
                    if (!response.isSuccessful()) {
                        responseBody.close();
                        throw new RuntimeException("SOMETHING WHENT WRONG IN DOWNLOAD");
                    }

                    // A null cacheResponse means OkHttp served the body from the network rather
                    // than its cache.
                    source = response.cacheResponse() == null ? Picasso.LoadedFrom.NETWORK : Picasso.LoadedFrom.DISK;

                    pdfDoc = new TWXPdfContainer(path.path, responseBody.bytes());
                    responseBody.close();

                } else {
                    File pdf = new File(path.getPath());

                    if (pdf.exists()) {

                        FileInputStream fis = new FileInputStream(pdf);

                        byte[] bytes = new byte[fis.available()];

                        //Reading the file.
                        BufferedInputStream in = new BufferedInputStream(fis);
                        in.read(bytes, 0, bytes.length);
                        in.close();
                        fis.close();
                        pdfDoc = new TWXPdfContainer(path.path, bytes);
                    } else {
                        // A missing local file returns null straight away, caching nothing and
                        // skipping the catch.
                        return null;
                    }
                }
                // The container is cached before load, so a failing load, such as one with a wrong
                // password, is undone by the catch, which removes and releases it.
                pdfDocs.put(id, pdfDoc);
                pdfDoc.getDoc().load(password.getBytes());
            }
            if (pdfPages.containsKey(id)) {
                page = pdfPages.get(id);

            } else {
                page = pdfDoc.getDoc().getPage(pageIndex);
                if (!page.isParsed()) {

                    // This Pause never asks to stop, so the loop below drives parsing to an end
                    // state without yielding.
                    Progressive progressive = page.startParse(0, new Pause() {
                        @Override
                        public boolean needPauseNow() {
                            return false;
                        }
                    }, false);
                    // 1 means "to be continued", 0 means the parse failed
                    int state = 1;
                    while (state == 1) {
                        state = progressive.continueProgress();
                    }
                    if (state == 0) {
                        throw new RuntimeException("PAGE PARSE ERROR");
                    }
                    progressive.release();

                }

                // Only a page that parsed without error is cached for this thread.
                pdfPages.put(id, page);
            }

            // The target size from Picasso's resize is used when given, otherwise the page's own
            // width and height.
            double viewHeight = 0;
            if (data.targetHeight != 0) {
                viewHeight = data.targetHeight;
            } else {
                viewHeight = page.getHeight();
            }
            double viewWidth = 0;
            if (data.targetWidth != 0) {
                viewWidth = data.targetWidth;
            } else {
                viewWidth = page.getWidth();
            }
            if (viewWidth == 0 || viewHeight == 0) {
                throw new RuntimeException("WIDTH OR HEIGHT CAN NOT BE NULL");
            }

            double newWidth;
            double newHeight;
            int parentWidth;
            int parentHeight;

            // With centerInside, a target that is not wider than tall uses its width for both
            // sides, and the page is fitted by the larger ratio. Example: target 400x600 and page
            // 600x800 give ratio 400/600, so the bitmap is 600*0.667*0.95 by 800*0.667*0.95, i.e.
            // 380x507.
            if (data.centerInside) {
                if (!(viewWidth > viewHeight)) {
                    viewHeight = viewWidth;
                }
                double scaleFactorWidth = viewHeight / page.getWidth();
                double scaleFactorHeight = viewHeight / page.getHeight();
                double scaleFactor = scaleFactorWidth > scaleFactorHeight ? scaleFactorWidth : scaleFactorHeight;
                newHeight = page.getHeight() * scaleFactor * scale;
                newWidth = page.getWidth() * scaleFactor * scale;

                parentWidth = (int) Math.round(newWidth);
                parentHeight = (int) Math.round(newHeight);
            } else {

                // Otherwise the bitmap is only a tile of scaled target size, while the page is
                // drawn at parentWidth by parentHeight. Example: target 300x300, page 600x800, no
                // parent parameters: tile 285x285, page drawn at 285x380.
                if (path.parameters.get("parentWidth") != null && path.parameters.get("parentHeight") != null) {
                    try {
                        parentWidth = (int) Math.ceil(Double.parseDouble(path.parameters.get("parentWidth")) * scale);
                        parentHeight = (int) Math.ceil(Double.parseDouble(path.parameters.get("parentHeight")) * scale);
                    } catch (Exception e) {
                        parentHeight = (int) Math.ceil(page.getHeight() * (viewWidth / page.getWidth()) * scale);
                        parentWidth = (int) Math.ceil(viewWidth * scale);
                    }
                } else {
                    parentHeight = (int) Math.ceil(page.getHeight() * (viewWidth / page.getWidth()) * scale);
                    parentWidth = (int) Math.ceil(viewWidth * scale);
                }
                newHeight = viewHeight * scale;
                newWidth = viewWidth * scale;
            }
            Bitmap bitmap;
            Matrix matrix;
            if (data.centerInside) {
                bitmap = Bitmap.createBitmap((int) Math.round(newWidth), (int) Math.round(newHeight), Bitmap.Config.ARGB_8888);
                matrix = page.getDisplayMatrix((int) (startX * -1 * scale), (int) (startY * -1 * scale), (int) Math.ceil(newWidth), (int) Math.ceil(newHeight), 0);
            } else {
                bitmap = Bitmap.createBitmap((int) Math.ceil(newWidth), (int) Math.ceil(newHeight), Bitmap.Config.ARGB_8888);
                // The colour is parsed as a signed ARGB int and fills the tile before rendering,
                // so it shows where the page leaves pixels untouched.
                if(path.getParam("color") != null) {
                    bitmap.eraseColor(Integer.parseInt(path.getParam("color")));
                }
                // The page is mapped onto a parentWidth by parentHeight rectangle whose origin is
                // moved up and left by the scaled start offsets; whatever falls outside the tile
                // is clipped.
                matrix = page.getDisplayMatrix((int) (startX * -1 * scale), (int) (startY * -1 * scale), parentWidth, parentHeight, 0);
            }

            Renderer renderer = new Renderer(bitmap);
            // As with parsing, this Pause never stops, so the loop below runs rendering to
            // completion on this thread.
            Progressive progressive = renderer.startRender(page, matrix, new Pause() {
                @Override
                public boolean needPauseNow() {
                    return false;
                }
            });
            // 1 means "to be continued", 0 means the render failed
            int state = 1;
            while (state == 1) {
                state = progressive.continueProgress();
            }
            if (state == 0) {
                throw new RuntimeException("RENDERER PARSE ERROR");
            }
            progressive.release();
            renderer.release();


            // A null config also differs from ARGB_8888, so it too is copied, into a fresh
            // ARGB_8888 bitmap.
            if (Bitmap.Config.ARGB_8888 != data.config)

            {
                Bitmap newBitmap;
                if (data.config != null) {
                    newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), data.config);
                } else {
                    newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                }

                Canvas canvas = new Canvas(newBitmap);
                // RGB_565 has no alpha, so the canvas is filled opaque white first and transparent
                // areas of the render come out white.
                if(data.config == Bitmap.Config.RGB_565) {
                    canvas.drawARGB(0xff, 0xff, 0xff, 0xff);
                }
                canvas.drawBitmap(bitmap, 0, 0, new Paint());
                return new Result(newBitmap, source);
            }

            return new Result(bitmap, source);
        } catch (
                Exception e)

        {
            // Any failure drops this thread's cached page and document; each step has its own try
            // because pdfDoc may still be null or already released. The error is then rethrown
            // wrapped so Picasso sees the load fail.
            Log.e("Picasso", "ERROR", e);
            try {
                pdfPages.remove(id);
                pdfDoc.getDoc().closePage(pageIndex);
            } catch (Exception r) {
            }
            try {
                pdfDocs.remove(id);
                pdfDoc.getDoc().release();
            } catch (Exception r) {
            }

            Log.e("PICASSO FOXIT", "EXCEPTION", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes only a region of a local JPG or PNG, taking the target size and offsets in the
     * parent's coordinates and scaling them to the image's full pixel size.
     */
    private Result loadImage(Path path, com.squareup.picasso.Request data, int networkPolicy) {
        Bitmap returnBitmap;
        double startX = 0;
        double startY = 0;
        if (path.getParam("start-x") != null) {
            startX = Integer.parseInt(path.getParam("start-x"));
        }
        if (path.getParam("start-y") != null) {
            startY = Integer.parseInt(path.getParam("start-y"));
        }
        try {
            BitmapRegionDecoder bitmapDecoder = BitmapRegionDecoder.newInstance(path.getPath(), true);
            double viewHeight = 0;
            if (data.targetHeight != 0) {
                viewHeight = data.targetHeight;
            } else {
                viewHeight = bitmapDecoder.getHeight();
            }
            double viewWidth = 0;
            if (data.targetWidth != 0) {
                viewWidth = data.targetWidth;
            } else {
                viewWidth = bitmapDecoder.getWidth();
            }

            int parentWidth;
            // Only parentWidth is read, though both parameters must be present; without them the
            // target width stands in as the parent width.
            if (path.parameters.get("parentWidth") != null && path.parameters.get("parentHeight") != null) {
                try {
                    parentWidth = (int) Math.ceil(Double.parseDouble(path.parameters.get("parentWidth")));
                } catch (Exception e) {
                    parentWidth = (int) Math.ceil(bitmapDecoder.getWidth());
                }
            }else{
                parentWidth = (int)viewWidth;
            }

            // Example: an image 4000 wide with parentWidth 1000 gives factor 4, so a 250x250 tile
            // at start-x 500 becomes the region 2000..3000 by 0..1000.
            double scaleFactorForFullSize = bitmapDecoder.getWidth() / (double) parentWidth;

            viewWidth = viewWidth * scaleFactorForFullSize;
            viewHeight = viewHeight * scaleFactorForFullSize;
            startX = startX * scaleFactorForFullSize;
            startY = startY * scaleFactorForFullSize;


            // A tile reaching the right or bottom edge keeps to what remains of the image from its
            // start.
            if (startX + viewWidth + 1 >= bitmapDecoder.getWidth()) {
                // Example: width 4000, startX 3500 and viewWidth 1000 give 3500+1000+1 >= 4000, so
                // viewWidth becomes 499 and the region ends at 3999.
                viewWidth = bitmapDecoder.getWidth() - 1 - startX;
            }
            if (startY + viewHeight + 1 >= bitmapDecoder.getHeight()) {
                viewHeight = bitmapDecoder.getHeight() - 1 - startY;
            }
            // The options carry their defaults, so the region is decoded at full resolution
            // without subsampling.
            returnBitmap = bitmapDecoder.decodeRegion(new Rect((int) startX, (int) startY, (int) Math.ceil(viewWidth + startX), (int) Math.ceil(viewHeight + startY)), bitmapOptions);
        } catch (Exception e) {

            Log.e("PICASSO IMAGE", "EXCEPTION", e);

            throw new RuntimeException(e);
        }
        // Image tiles always report DISK as their source.
        return new Result(returnBitmap, Picasso.LoadedFrom.DISK);
    }


    @Override
    public Result load(com.squareup.picasso.Request data, int networkPolicy) {

        // The path endings are matched case-sensitively, so ".PDF" or ".JPG" fall through and load
        // returns null.
        Path path = new Path(data.uri.toString());

        if (path.getPath().endsWith(".pdf")) {
            return loadPdf(path, data, networkPolicy);
        } else if (path.getPath().endsWith(".jpg") || path.getPath().endsWith(".png")) {
            return loadImage(path, data, networkPolicy);
        }
        return null;
    }
}
