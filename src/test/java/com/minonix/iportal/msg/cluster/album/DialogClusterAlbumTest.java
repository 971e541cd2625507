/*
 * Exercises a group's albums from its group chat, logged in through ImLogin as user 10001. Each
 * test walks the screens with im.app and then checks three places: what the screen shows, the
 * portal's stored albums and resources in im.portal.contacts, and the local tables reached through
 * DBHelper. albums() and album() are the shared entry path: group chat, title-bar button, album
 * list, then album a1 with its one photo. count() reads the local photo table for a1 by state, and
 * the tests wait on it together with the portal's lists because the two change separately.
 */
package com.minonix.iportal.msg.cluster.album;

import static com.minonix.iportal.ContactSteps.back;
import static com.minonix.iportal.ContactSteps.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.msg.dialog.DialogSavePicActivity;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.ReflectUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** A group's albums, from its chat: the manager creates, edits and deletes one (M14), photos with a remark are uploaded (M15), a photo is viewed, forwarded and deleted (M16). */
@RunWith(RobolectricTestRunner.class)
public class DialogClusterAlbumTest {
	/**
	 * Each test gets a fresh folder for its generated PNG files, and JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		// A new login for each test; tearDown stops it.
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	@Test
	public void theGroupsManagerCreatesAnAlbumThenRenamesAndDeletesItOnItsPage() throws Exception {
		// Kept so the later waits can require the very same list activity to be current again, not
		// a new one.
		final Activity list = albums();
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the new album", () -> im.app.current() instanceof DialogClusterAlbumAddActivity);
		// Saving with no name stays on the screen and shows the empty-name toast.
		im.app.click(R.id.right_actionbar_base);
		assertEquals("相册名称不能为空", ShadowToast.getTextOfLatestToast());
		im.app.type(R.id.dialog_group_album_name, "期末复习");
		im.app.click(R.id.right_actionbar_base);
		// Both the new album and the existing one must be listed.
		im.waitFor("the list", () -> im.app.current() == list
				&& rows(list, R.id.group_album_listview).containsAll(Arrays.asList("期末复习", "教研活动")));
		// The portal's albums of group 2001, with the new one second after the existing one. The
		// rename and deletion asserts below read this same list and expect to see its entries
		// change.
		List<Map<String, Object>> saved = im.portal.contacts.albums.get("2001");
		assertEquals("期末复习", saved.get(1).get("subject"));
		// Kept so the test can show afterwards that the local row with this id is gone.
		final String id = (String) saved.get(1).get("albumId");

		im.clickRow(R.id.group_album_listview, "期末复习");
		im.waitFor("the album", () -> im.app.current() instanceof DialogClusterAlbumActivity);
		final Activity album = im.app.current();
		edit();
		// The edit screen is prefilled with the album's current name.
		assertEquals("期末复习", ((TextView) im.app.current().findViewById(R.id.dialog_group_album_name)).getText().toString());
		im.app.type(R.id.dialog_group_album_name, "期末总复习");
		im.app.click(R.id.right_actionbar_base);
		// The album page must be the same activity, now showing the new name.
		im.waitFor("the renamed album", () -> im.app.current() == album && im.app.texts().contains("期末总复习"));
		assertEquals("期末总复习", saved.get(1).get("subject"));

		edit();
		im.app.click(R.id.dialog_group_album_delete);
		// button1 is the positive button of the confirmation dialog.
		im.app.click(android.R.id.button1);
		im.waitFor("the list without it", () -> im.app.current() == list && !rows(list, R.id.group_album_listview).contains("期末总复习"));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Only the existing album remains, so the size goes from 2 to 1.
		assertEquals(1, saved.size());
		assertNull(DBHelper.getInstance(list).getGroupAlbumDao().queryForId(id));
	}

	/** The album page's edit, which only the group's owner and managers see. */
	private void edit() {
		im.app.click(R.id.album_edit);
		im.waitFor("the album's edit", () -> im.app.current() instanceof DialogClusterAlbumAddActivity);
	}

	@Test
	public void photosChosenFromTheGalleryAreUploadedIntoTheAlbum() throws Exception {
		// A real 640×480 PNG, so the upload has bytes the test can compare against the portal's
		// copy.
		File photo = folder.newFile("blackboard.png");
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", photo);
		final Activity album = album();
		upload(photo, "公开课板书");
		// The photo list of the group's first album on the portal. It starts with one photo, so it
		// should hold 2 after the upload.
		final List<?> photos = (List<?>) ((Map<?, ?>) im.portal.contacts.albums.get("2001").get(0)).get("photos");
		// Waits until both the portal and the local table (state 0) reach 2, since each is updated
		// on its own.
		im.waitFor("the uploaded photo", () -> photos.size() == 2 && count(album, 0) == 2);
		// The local record of the new photo is found by the id the portal gave it.
		AlbumPicture pic = DBHelper.getInstance(album).getAlbumPictureDao().queryForId((String) ((Map<?, ?>) photos.get(1)).get("photoId"));
		assertEquals("公开课板书", pic.getRemark());
		// picContent is JSON of a GroupPicture, whose pic names both a local file and a server
		// resource.
		GroupPicture picture = ReflectUtil.fromJsonString(pic.getPicContent(), GroupPicture.class);
		// The file named by the local record and the resource stored on the portal must have equal
		// bytes.
		assertArrayEquals(Files.readAllBytes(new File(picture.getPic().getPath()).toPath()),
				im.portal.contacts.resources.get(picture.getPic().getResId()));
		// A thumbnail was stored too, as a resource of its own.
		assertTrue(im.portal.contacts.resources.containsKey(picture.getThumb().getResId()));
		// The first picture takes exactly one full upload.
		assertEquals(1, im.portal.calls("/im/resUpload"));
		assertFalse(album.findViewById(R.id.album_upload_tip).isShown());
		im.waitFor("the grid", () -> ((GridView) album.findViewById(R.id.album_photo_grid)).getCount() == 2);
		// the remark goes with the photo, and the portal keeps it for the viewer
		assertEquals("公开课板书", ((Map<?, ?>) photos.get(1)).get("remark"));

		// the same picture again: the server has its file, so it is only registered
		upload(photo, "");
		// The second upload has an empty remark and brings both counts to 3.
		im.waitFor("the registered photo", () -> photos.size() == 3 && count(album, 0) == 3);
		// The full-upload count stays at 1 while one quick upload happens, and both photos share a
		// resId, so the stored file was reused.
		assertEquals(1, im.portal.calls("/im/resUpload"));
		assertEquals(1, im.portal.calls("/im/resQuickUpload"));
		assertEquals(resId(photos.get(1)), resId(photos.get(2)));
	}

	/**
	 * Reads photo.picture.pic.resId from the portal's map; a missing level throws
	 * NullPointerException.
	 */
	private static Object resId(Object photo) {
		return ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) photo).get("picture")).get("pic")).get("resId");
	}

	/** Chooses the picture in the gallery on the album's upload screen, and uploads it. */
	private void upload(File photo, String remark) {
		// Opens the upload screen from the album page's title bar.
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the upload", () -> im.app.current() instanceof DialogClusterAlbumUploadActivity);
		// The upload screen names its target album.
		assertTrue(im.app.texts().contains("教研活动"));
		GridView grid = (GridView) im.app.current().findViewById(R.id.dialog_group_album_upload_photos);
		// The first cell of the upload grid opens the picture picker.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		im.waitFor("the picker", () -> im.app.current() instanceof SelectArticlePicWindow);
		im.app.click(R.id.select_pic_album);
		// the gallery (outside the app) gives back the chosen picture
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		shadowOf(im.app.current()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// A grid count of 2 shows that the chosen picture was added.
		im.waitFor("the chosen picture", () -> im.app.current() instanceof DialogClusterAlbumUploadActivity
				&& ((GridView) im.app.current().findViewById(R.id.dialog_group_album_upload_photos)).getCount() == 2);
		im.app.type(R.id.dialog_group_album_upload_remark, remark);
		im.app.click(R.id.right_actionbar_base);
	}

	@Test
	public void aPhotoIsViewedForwardedAndDeleted() throws Exception {
		final Activity album = album();
		// Waits on getChildCount, the laid-out cells, so the click below has a view to hit.
		im.waitFor("the photo", () -> ((GridView) album.findViewById(R.id.album_photo_grid)).getChildCount() == 1);
		GridView grid = (GridView) album.findViewById(R.id.album_photo_grid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		im.waitFor("the picture", () -> im.app.current() instanceof DialogClusterAlbumPictureActivity);
		// The viewer shows position 1 of 1 and the photo's remark.
		assertTrue(im.app.texts().contains("1/1"));
		assertTrue(im.app.texts().contains("公开课现场"));
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the actions", () -> im.app.current() instanceof DialogSavePicActivity);
		String url = im.app.current().getIntent().getStringExtra("imgUrl");
		// The URL carries r-p1, the resource id of photo p1.
		assertTrue(url.contains("r-p1"));
		// Waits until the image loader holds the picture in its disk cache, meaning the portal
		// served it.
		im.waitFor("the photo from the portal", () -> ImageLoader.getInstance().getDiskCache().get(url).exists());

		im.app.click(R.id.btn_send_pic);
		im.waitFor("the conversations", () -> im.app.current() instanceof DialogRefSelectConvActivity);
		// Forwarding wraps the photo in a reference chat. Its resId joins ref, the photo id and
		// the resource id, and its content type is 10.
		Chat ref = (Chat) im.app.current().getIntent().getSerializableExtra("refChat");
		assertEquals("ref:p1:r-p1", ChatOperationUtil.getResId(ref));
		assertEquals(10, ref.getContentType());
		// Leaves the conversation chooser without sending, back to the actions screen.
		back(im);

		im.waitFor("the actions", () -> im.app.current() instanceof DialogSavePicActivity);
		im.app.click(R.id.btn_delete_pic);
		im.waitFor("the album", () -> im.app.current() == album);
		// Deleting empties the portal's photo list, removes the local row p1 and leaves the grid
		// with 0 items.
		assertTrue(((List<?>) im.portal.contacts.albums.get("2001").get(0).get("photos")).isEmpty());
		assertNull(DBHelper.getInstance(album).getAlbumPictureDao().queryForId("p1"));
		assertEquals(0, ((GridView) album.findViewById(R.id.album_photo_grid)).getCount());
	}

	@Test
	public void anotherGroupsAlbumListShowsOnlyThatGroupsAlbums() throws Exception {
		// The first group's albums load before the class's list, so a list that kept them would
		// show 教研活动.
		albums();
		back(im);
		back(im);
		// A message from user 10003 into group b:2002 makes that group's conversation appear.
		im.send(10003, "b:2002", "班会改到周四");
		im.waitFor("the class's conversation", () -> im.app.texts().contains("2021级1班"));
		im.clickRow(R.id.msgListView, "2021级1班");
		im.waitFor("the class's chat", () -> im.app.current() instanceof DialogClusterActivity);
		im.app.click(R.id.right_actionbar_base);
		// Waits for either album, so a wrong list fails on the asserts below with its rows shown
		// instead of timing out.
		im.waitFor("an album on the class's list", () -> im.app.current() instanceof DialogClusterAlbumListActivity
				&& !Collections.disjoint(rows(im.app.current(), R.id.group_album_listview), Arrays.asList("班级活动", "教研活动")));
		List<String> shown = rows(im.app.current(), R.id.group_album_listview);
		assertFalse("the other group's album on " + shown, shown.contains("教研活动"));
		assertTrue(shown.contains("班级活动"));
	}

	/** The group chat's albums, as its title bar opens them. */
	private Activity albums() {
		im.openGroupChat();
		im.app.click(R.id.right_actionbar_base);
		// The list is ready once the existing album shows; 1张 is its photo count.
		im.waitFor("the albums", () -> im.app.current() instanceof DialogClusterAlbumListActivity
				&& rows(im.app.current(), R.id.group_album_listview).contains("教研活动"));
		assertTrue(im.app.texts().contains("1张"));
		return im.app.current();
	}

	private Activity album() {
		albums();
		im.clickRow(R.id.group_album_listview, "教研活动");
		// Returns only once album a1 holds its one photo locally in state 0.
		im.waitFor("the album", () -> im.app.current() instanceof DialogClusterAlbumActivity && count(im.app.current(), 0) == 1);
		return im.app.current();
	}

	/** The photos of album a1 in the local table with the state. */
	private long count(Activity screen, int state) {
		// Query failures become AssertionError, so callers, including the lambdas passed to
		// waitFor, need no checked exceptions.
		try {
			return DBHelper.getInstance(screen).getAlbumPictureDao().queryBuilder().where().eq("albumId", "a1").and()
					.eq("state", state).countOf();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
