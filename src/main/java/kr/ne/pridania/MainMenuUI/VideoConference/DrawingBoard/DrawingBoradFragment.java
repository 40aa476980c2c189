/*
 * Shows one page of the conference whiteboard at a time through a DrawingSurfaceView and keeps the
 * page counter in step with ConferenceActivity's page list. Buttons route to the surface for
 * drawing, text, undo and redo. They route to the activity to add pages, and to Firebase directly
 * to delete a page or set its background. Background pictures and PDF pages arrive through
 * activity-result launchers: the file is copied to the cache, uploaded or rendered, and its upload
 * name is stored on the page. The fragment also implements the surface's callback interface, so
 * the surface can ask for popups and counter refreshes.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.firebase.client.Firebase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.MainMenuUI.VideoConference.ConferenceActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.FirebaseAddressUtil;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

/**
 * The shared whiteboard of a conference, shown over the video. It draws the current page of the
 * room's board (pages come from ConferenceActivity), pages through them, and lets a member who may
 * write ("board_write" is not "1") draw, type text, undo/redo, add or delete a page, put a PDF page
 * or a picture behind the current page, and save the page to Downloads.
 * Arguments: "params1" the first page to show (DrawingPageInfo), "board_write" the admin flag.
 */
public class DrawingBoradFragment extends Fragment implements DrawingSurfaceView.DrawingUIInterface {
    private static final String TAG = DrawingBoradFragment.class.getSimpleName();
    /**
     * The pen button cycles through these in order and then wraps back to black.
     */
    private static final int[] PEN_COLORS = {Color.BLACK, Color.RED, Color.BLUE, Color.GREEN};

    private DrawingSurfaceView drawingSurfaceView;
    private TextView pageCountText;
    private DrawingPageInfo currentPage;
    /**
     * "0" (writable) unless the arguments or setBoardWrite say otherwise. Only "1" blocks editing.
     */
    private String boardWrite = "0";
    private int penColorIndex = 0;

    /**
     * The viewer's result carries the uploaded page name in "pdf_name", which becomes the current
     * page's background. A cancelled viewer changes nothing.
     */
    private final ActivityResultLauncher<Intent> pdfViewerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        setPageBackground(result.getData().getStringExtra("pdf_name"));
                    }
                }
            });

    /**
     * The picked PDF is copied to the cache first and then opened in PDFViewerActivity. Its result
     * returns through pdfViewerLauncher.
     */
    private final ActivityResultLauncher<String> pdfPickLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // The current time makes each pick a separate cache file, so a second pick
                    // does not overwrite the first.
                    File file = copyToCache(uri, "board_" + System.currentTimeMillis() + ".pdf");
                    if (file != null) {
                        Intent intent = new Intent(getActivity(), PDFViewerActivity.class);
                        intent.putExtra("file", file);
                        pdfViewerLauncher.launch(intent);
                    }
                }
            });

    /**
     * Launchers are created as field initializers because registerForActivityResult must be called
     * before the fragment is started.
     */
    private final ActivityResultLauncher<String> imagePickLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    File file = copyToCache(uri, "board_" + System.currentTimeMillis() + ".jpg");
                    if (file != null) {
                        uploadBackgroundImage(file);
                    }
                }
            });

    /**
     * A fragment needs a public no-argument constructor so the system can re-create it. State
     * arrives only through the arguments.
     */
    public DrawingBoradFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawing_board, container, false);
        Bundle args = getArguments();
        if (args != null) {
            currentPage = args.getParcelable("params1");
            // A missing "board_write" leaves the member writable.
            if (args.getString("board_write") != null) boardWrite = args.getString("board_write");
        }

        drawingSurfaceView = view.findViewById(R.id.drawingSurfaceView);
        drawingSurfaceView.setUIInterface(this);
        // The write flag is passed on as well, so the surface can apply it.
        drawingSurfaceView.setBoardWrite(boardWrite);
        if (currentPage != null) {
            drawingSurfaceView.setBoardKey(currentPage.boardKey);
            drawingSurfaceView.setCurrentPageKey(currentPage.pageKey);
        }
        pageCountText = view.findViewById(R.id.pageCountText);

        view.findViewById(R.id.boardCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBoard();
            }
        });
        view.findViewById(R.id.prevPageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                movePage(-1);
            }
        });
        view.findViewById(R.id.nextPageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                movePage(1);
            }
        });
        view.findViewById(R.id.drawModeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canWrite()) return;
                // Toggles between drawing and touch mode. The button's selected state shows
                // whether drawing is now on.
                boolean drawing = drawingSurfaceView.getSurfaceActionMode() == DrawingSurfaceView.MODE_DRAWING;
                drawingSurfaceView.setSurfaceActionMode(drawing ? DrawingSurfaceView.MODE_TOUCH : DrawingSurfaceView.MODE_DRAWING);
                v.setSelected(!drawing);
            }
        });
        view.findViewById(R.id.penColorBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pen colour is not checked by canWrite; view-only members can change it but
                // cannot draw. Example: index 3 (green) wraps to 0 (black).
                penColorIndex = (penColorIndex + 1) % PEN_COLORS.length;
                // Only the colour changes; the current alpha is passed back unchanged.
                drawingSurfaceView.setPenColor(PEN_COLORS[penColorIndex], drawingSurfaceView.getPenAlpa());
                v.setBackgroundColor(PEN_COLORS[penColorIndex]);
            }
        });
        view.findViewById(R.id.textInputBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canWrite()) return;
                drawingSurfaceView.setInputObjectMode(!drawingSurfaceView.isInputObjectMode());
                v.setSelected(drawingSurfaceView.isInputObjectMode());
            }
        });
        view.findViewById(R.id.undoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canWrite()) drawingSurfaceView.undo();
            }
        });
        view.findViewById(R.id.redoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canWrite()) drawingSurfaceView.redo();
            }
        });
        view.findViewById(R.id.addPageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity creates the page. Nothing here switches to it.
                if (canWrite() && getActivity() instanceof ConferenceActivity) {
                    ((ConferenceActivity) getActivity()).createFirebaseDrawingPage();
                }
            }
        });
        view.findViewById(R.id.deletePageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeletePage();
            }
        });
        view.findViewById(R.id.pdfBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canWrite()) pdfPickLauncher.launch("application/pdf");
            }
        });
        view.findViewById(R.id.imageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canWrite()) imagePickLauncher.launch("image/*");
            }
        });
        view.findViewById(R.id.savePageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is not checked by canWrite, so view-only members may also save the page
                // shown.
                boolean saved = drawingSurfaceView.saveImage(getContext(), "board_" + System.currentTimeMillis() + ".jpg");
                Toast.makeText(getContext(), saved ? R.string.drawing_save_cur_page : R.string.drawing_page_error, Toast.LENGTH_SHORT).show();
            }
        });
        // Set at once so the counter is correct before any page event arrives.
        updatePageCount();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (drawingSurfaceView != null) {
            // The surface is told to close before the view goes away.
            drawingSurfaceView.closed();
        }
        super.onDestroyView();
    }

    /** "1" means the admin made this member view-only. */
    private boolean canWrite() {
        // Shows the view-only toast itself, so callers only need to return when it is false.
        if ("1".equals(boardWrite)) {
            Toast.makeText(getContext(), R.string.video_conference_just_view_mode_cant_board, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private ConferenceActivity conference() {
        // Null when the fragment is detached or hosted elsewhere; every activity call is skipped
        // then.
        return getActivity() instanceof ConferenceActivity ? (ConferenceActivity) getActivity() : null;
    }

    private void closeBoard() {
        if (conference() != null) {
            conference().hideDrawingBoardFragment();
        }
    }

    /** Back first leaves object editing, then closes the board. */
    public void backPress() {
        // While an object is being edited, Back only cancels that edit, so a second Back is needed
        // to close the board.
        if (drawingSurfaceView != null && drawingSurfaceView.isObjectEditMode()) {
            drawingSurfaceView.cancelObjectEditMode();
            return;
        }
        closeBoard();
    }

    /**
     * The current page, the surface's page key and the counter are changed together, so the
     * counter always names the page on screen.
     */
    private void showPage(DrawingPageInfo info) {
        if (info == null || drawingSurfaceView == null) return;
        currentPage = info;
        drawingSurfaceView.setCurrentPageKey(info.pageKey);
        drawingSurfaceView.notifyPageChanged();
        // The history list is reset, so undo and redo do not reach into the page shown before.
        drawingSurfaceView.initHistoryList();
        // The surface is re-created for the page so the new page's listener draws it.
        drawingSurfaceView.setVisibility(View.GONE);
        drawingSurfaceView.setVisibility(View.VISIBLE);
        updatePageCount();
    }

    private void movePage(int step) {
        ConferenceActivity activity = conference();
        if (activity == null || currentPage == null) return;
        // Example: on the third page (index 2), step -1 gives index 1. On the first page, -1 gives
        // -1 and nothing happens; likewise past the last page.
        int index = activity.getPageIndex(currentPage.pageKey) + step;
        if (index < 0 || index >= activity.getDrawingPageCnt()) return;
        showPage(activity.getDrawingPageInfo(index));
    }

    private void updatePageCount() {
        ConferenceActivity activity = conference();
        if (pageCountText == null || activity == null || currentPage == null) return;
        // The 0-based index is shown 1-based. Example: index 2 of 5 pages reads "3/5".
        pageCountText.setText((activity.getPageIndex(currentPage.pageKey) + 1) + "/" + activity.getDrawingPageCnt());
    }

    public void notifyCreatePage(DrawingPageInfo info) {
        showPage(info);
    }

    public void notifyPageAdded() {
        updatePageCount();
    }

    /** The page was removed from the board; if it was on screen, the first page is shown. */
    public void notifyDeletePage(String pageKey) {
        if (drawingSurfaceView == null) return;
        // The deleted page's listener is removed whether or not it was on screen.
        drawingSurfaceView.unPageListener(pageKey);
        if (currentPage != null && currentPage.pageKey.equals(pageKey) && conference() != null) {
            // If the page on screen was deleted, the first page takes its place. Otherwise only
            // the counter changes.
            showPage(conference().getFirstPageInfo());
        } else {
            updatePageCount();
        }
    }

    public void setBoardWrite(String boardWrite) {
        // Null is treated as "0", which is writable.
        this.boardWrite = boardWrite == null ? "0" : boardWrite;
        if (drawingSurfaceView != null) {
            drawingSurfaceView.setBoardWrite(this.boardWrite);
            // A member made view-only is switched to touch mode, so a drawing in progress stops.
            if ("1".equals(this.boardWrite)) {
                drawingSurfaceView.setSurfaceActionMode(DrawingSurfaceView.MODE_TOUCH);
            }
        }
    }

    private void confirmDeletePage() {
        if (!canWrite() || currentPage == null) return;
        // Captures the page now, so confirming deletes the page that was shown when the dialog
        // opened, even if the user paged on.
        final DrawingPageInfo page = currentPage;
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.common_delete_confirm)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the Firebase node is removed here; the screen is not changed by
                        // this call.
                        new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + page.boardKey + "/pages/" + page.pageKey).removeValue();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    private void setPageBackground(String uploadName) {
        // Nothing is written when no page is shown or the viewer returned no name.
        if (currentPage == null || uploadName == null) return;
        Map<String, Object> map = new HashMap<>();
        // The page listener loads the background with Glide, so the page keeps the uploaded file's address.
        map.put("background_img", ServerAddress.UPLOAD_URL + uploadName);
        // updateChildren writes only background_img and leaves the page's other children
        // untouched.
        new Firebase(FirebaseAddressUtil.URI_FIREBASE_VIDEO_ROOT + currentPage.boardKey + "/pages/" + currentPage.pageKey).updateChildren(map);
    }

    private void uploadBackgroundImage(File file) {
        // The upload name is the cache file's name, which includes the time, and it is also used
        // as the background address.
        final String uploadName = file.getName();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        ArrayList<String> names = new ArrayList<>();
        names.add(uploadName);
        AsyncUploadBoardImage task = new AsyncUploadBoardImage(getContext(), paths, names);
        task.setResultCallback(new AsyncUploadBoardImage.UploadFinishInterface() {
            @Override
            public void notifyUploadFinish(int resultCode) {
                // 1 means the upload succeeded; only then is the background written to the page.
                if (resultCode == 1) {
                    setPageBackground(uploadName);
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.drawing_page_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute();
    }

    private File copyToCache(Uri uri, String name) {
        // GetContent gives a null Uri when the picker is cancelled; no file is made then.
        if (uri == null || getContext() == null) return null;
        File file = new File(getContext().getCacheDir(), name);
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the copy.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return file;
        } catch (Exception e) {
            LogHelper.e(TAG, "copyToCache " + e.getMessage());
            return null;
        }
    }

    // DrawingSurfaceView.DrawingUIInterface
    @Override
    public void updateControllerWatching(String pageKey) {
        // Forwards the page key to the activity with false as the second argument.
        if (conference() != null) {
            conference().updateControllerWatching(pageKey, false);
        }
    }

    @Override
    public void notifyDraw() {
        updatePageCount();
    }

    @Override
    public void showDeleteObjectPopup(final ReceiveDrawingData movingData) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.common_delete_confirm)
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        drawingSurfaceView.removePath(movingData.getPathKey());
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        drawingSurfaceView.cancelObjectEditMode();
                    }
                })
                .show();
    }

    @Override
    public void notifyShowTextInputPopup(final float x, final float y, final ReceiveDrawingData movingData) {
        // A null movingData means new text. Otherwise the dialog starts with the object's current
        // text.
        final EditText input = new EditText(getContext());
        if (movingData != null) {
            input.setText(movingData.getMessage());
        }
        new AlertDialog.Builder(getContext(), R.style.AlertDialogeTheme)
                .setView(input)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String msg = input.getText().toString();
                        // Empty input does nothing, so an edited object keeps its old text.
                        if (msg.isEmpty()) return;
                        if (movingData != null) {
                            // When editing, the old text path is removed and new text is inserted
                            // at x and y, so an edit replaces the object rather than adding a
                            // second one.
                            drawingSurfaceView.removePath(movingData.getPathKey());
                        }
                        drawingSurfaceView.insertTextMsg(x, y, msg);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    @Override
    public void notifyCreateView() {
        // The counter is refreshed when the surface's view is created.
        updatePageCount();
    }
}
