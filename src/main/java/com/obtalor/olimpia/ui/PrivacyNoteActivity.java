/*
 * Shows a PDF privacy note bundled as a raw resource and requires the user to accept it before
 * opening DetailActivity. In onStart, loadPdf copies the resource to a cache file and opens a
 * PdfRenderer on it, and showPage then renders one page into the image view, scaled to fit. The
 * prev and next buttons move one page at a time. Continue records acceptance only when the
 * checkbox is ticked. onStop closes the page, the renderer and the descriptor, so each restart
 * reloads the file and shows page startPage again.
 */
package com.obtalor.olimpia.ui;

import app.bytes.DialogUtils;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class PrivacyNoteActivity extends AppCompatActivity {

    private PdfRenderer renderer;

    private Button continueButton;
    private ImageView pageView;
    private Button nextButton, prevButton;
    private LinearLayout controls;
    /**
     * The only page kept open; showPage closes it before opening another, since PdfRenderer allows
     * just one open page at a time.
     */
    private PdfRenderer.Page currentPage;
    private CheckBox acceptCheck;
    private TextView pageLabel;
    private ParcelFileDescriptor fileDescriptor;
    /**
     * Size of the image view, cached at each render and used to scale the page bitmap.
     */
    private int viewWidth, viewHeight;
    private int startPage;

    /**
     * Closes in dependency order: the page, then the renderer built on the descriptor, then the
     * descriptor itself.
     */
    private void closePdf() throws IOException {

        if (currentPage != null)
            currentPage.close();

        renderer.close();
        fileDescriptor.close();
    }

    private void openDetail() {
        Intent i = new Intent(this, DetailActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * PdfRenderer needs a seekable file descriptor, so the resource stream is first copied in
     * 1024-byte chunks to a fresh file in the cache directory. Any earlier copy is deleted first.
     */
    private void loadPdf(Context context) throws IOException {

        String file_name = getString(R.string.pdf_file_name);

        File file = new File(context.getCacheDir(), file_name);
        if (file.exists())
            file.delete();

        try (InputStream is = getResources().openRawResource(R.raw.privacy)) {

            try (FileOutputStream os = new FileOutputStream(file)) {

                byte[] buffer = new byte[1024];
                int read;

                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }

        }

        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        if (fileDescriptor != null) {
            renderer = new PdfRenderer(fileDescriptor);
        }

    }

    private void initViews() {

        // Sets the page index before views are bound; onStart renders that page later.
        resetPage();

        bindViews();
        bindListeners();
    }

    private void bindViews() {
        pageView = findViewById(R.id.page_image);
        controls = findViewById(R.id.controls);
        prevButton = findViewById(R.id.prev_button);
        nextButton = findViewById(R.id.next_button);
        pageLabel = findViewById(R.id.page_label);
        acceptCheck = findViewById(R.id.privacy_check);
        continueButton = findViewById(R.id.btn_continue);
    }

    private void bindListeners() {

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons step from the open page's index; showPage disables them at the
                // first and last page and ignores indexes past the end.
                showPage(currentPage.getIndex() - 1);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPage(currentPage.getIndex() + 1);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Acceptance is stored only when the box is ticked; otherwise a dialog explains
                // that it is required.
                if (acceptCheck.isChecked()) {
                    DeviceRepository.getInstance().setPrivacyNoteAccepted(true);
                    openDetail();
                } else {
                    DialogUtils.showTwoButtonDialog(PrivacyNoteActivity.this, getString(R.string.need_privacy), getString(R.string.exit), getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            // Only the positive button closes the screen; any other choice leaves
                            // the user here to tick the box.
                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                finish();
                            }
                        }
                    });
                }
            }
        });

    }

    private void resetPage() {
        startPage = 0;
    }

    private void showPage(int index) {

        viewWidth = pageView.getWidth();
        viewHeight = pageView.getHeight();

        // Before the first layout the view still reports 0 by 0. The render then waits for the
        // next global layout, removes the one-shot listener and calls showPage again with the real
        // size.
        if (viewWidth == 0 && viewHeight == 0) {

            pageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    pageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    viewWidth = pageView.getWidth();
                    viewHeight = pageView.getHeight();

                    showPage(index);
                }
            });
            return;
        }

        int pageCount = renderer.getPageCount();
        // An index past the last page is ignored, and the page shown stays open.
        if (pageCount <= index) {
            return;
        }

        if (currentPage != null) {
            try {
                currentPage.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        currentPage = renderer.openPage(index);
        int pageWidth = currentPage.getWidth();
        int pageHeight = currentPage.getHeight();
        // Uses the smaller scale factor so the whole page fits, for example a 1080x1500 view and a
        // 612x792 page give min(1.7647, 1.8939), which yields a 1080x1397 bitmap.
        float ratio = Math.min(viewWidth / (float) pageWidth, viewHeight / (float) pageHeight);

        int outWidth = (int) (pageWidth * ratio);
        int outHeight = (int) (pageHeight * ratio);
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        pageView.setImageBitmap(bitmap);

        // The controls are only updated while visible. Example: index 0 of 5 pages shows 1/5 with
        // prev disabled.
        if (controls.getVisibility() == View.VISIBLE) {
            if (pageCount <= 0) {
                controls.setVisibility(View.GONE);
            } else {

                prevButton.setEnabled(index != 0);
                nextButton.setEnabled(index + 1 < pageCount);
                pageLabel.setText(String.format(Locale.getDefault(), "%d/%d", index + 1, pageCount));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Loads and renders on each start because onStop closes everything. On an IOException
            // the error is logged and no page is drawn.
            loadPdf(getApplicationContext());
            showPage(startPage);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStop() {

        try {
            closePdf();
        } catch (IOException e) {
            e.printStackTrace();
        }

        super.onStop();

    }

}
