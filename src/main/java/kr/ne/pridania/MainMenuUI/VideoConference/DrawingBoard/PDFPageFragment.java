/*
 * Shows one PDF page in an ImageView. The page index comes from the "index" argument, with 0 as
 * the default, and the page object from the hosting PDFViewerActivity. The page is rendered once,
 * when the view is created, into a bitmap of the page's own size, and that bitmap is recycled when
 * the view is destroyed.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;

public class PDFPageFragment  extends Fragment {

    private final static String TAG = PDFViewerActivity.class.getSimpleName();

    private int currentPageIndex;

    private ImageView pdfImageView;
    private Bitmap bitmap;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_pdf_slide_page, container, false);
        pdfImageView = (ImageView) rootView.findViewById(R.id.pdfImageView);

        Bundle args = getArguments();
        // getArguments must not be null here; a missing key gives page 0.
        currentPageIndex = args.getInt("index", 0);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pdfRender();
    }

    private PdfRenderer.Page getPageInfo()
    {
        PdfRenderer.Page page = null;
        // Returns null when the host activity is not a PDFViewerActivity.
        if(PDFViewerActivity.class.isInstance(getActivity()))
        {
            PDFViewerActivity activity = (PDFViewerActivity)getActivity();
            page = activity.getPageInfo(currentPageIndex);
        }
        return page;
    }

    private void pdfRender()
    {
        // The ImageView's current image matrix serves as the render transform, and the rect covers
        // the whole bitmap.
        Matrix m = pdfImageView.getImageMatrix();
        PdfRenderer.Page currentPage = getPageInfo();
        Rect rect = new Rect(0, 0, currentPage.getWidth(), currentPage.getHeight());

        // PdfRenderer renders only into ARGB_8888 bitmaps. The bitmap is
        // kept at the page's own size.
        bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
        currentPage.render(bitmap, rect, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        pdfImageView.setImageMatrix(m);
        pdfImageView.setImageBitmap(bitmap);
    }

    /**
     * Null before rendering and again after onDestroyView.
     */
    public Bitmap getBitmap()
    {
        return bitmap;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycling frees the pixel memory as soon as the view goes away.
        if(bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
    }
}//class end
