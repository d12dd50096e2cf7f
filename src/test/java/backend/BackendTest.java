/*
 * Runs the app's connections against the backend through AppTest's helpers. One test checks who
 * appears on the map as visibility settings change; the other uploads an image and fetches its
 * thumbnails. Each step waits on an Outcome, so the requests finish in order.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmeria.app.AppTest;
import com.welmeria.app.connection.ConnectionImage;
import com.welmeria.app.connection.ConnectionMapa;
import com.welmeria.app.connection.ConnectionVisibilityAndMap;
import com.welmeria.app.connection.ConnectionVisibleTo;
import com.welmeria.app.model.BodyVisibility;
import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.ResponseImage;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.model.ResponseMapa;
import com.welmeria.app.model.User;
import com.welmeria.app.util.ConnectionConstants;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

public class BackendTest extends AppTest {

    /**
     * Asks for the map as the stored session's user and keeps only the user names, so the
     * assertions ignore positions and order.
     */
    private static Set<String> onMyMap() {
        Outcome o = new Outcome();
        new ConnectionMapa(app(), null, o).request();
        Set<String> names = new HashSet<>();
        for (User u : ((ResponseMapa) o.await()).getUsuarios()) {
            names.add(u.getUserName());
        }
        return names;
    }

    @Test
    public void theMapShowsOnlyWhoIsVisibleInASharedGroupOrLetsTheCallerSeeThem() {
        ResponseLogin bea = signUp("bea@example.com");
        ResponseLogin carla = signUp("carla@example.com");
        String group = createGroupFor(bea, "Montaña");
        postPosition(bea, 40.42, -3.70);
        postPosition(carla, 40.43, -3.71);
        // Ana signs up last, so hers is the stored session that onMyMap uses; she shares the group
        // with bea but not with carla, which is why only bea is shown.
        ResponseLogin ana = signUp("ana@example.com");
        join(ana, group);
        assertEquals(new HashSet<>(Arrays.asList("bea")), onMyMap());

        as(bea, () -> {
            Outcome o = new Outcome();
            // This runs inside as(bea), so the server lists bea's groups; the first of them gives
            // the attender hash that is sent with the group hash.
            String attender = serverGroups().get(0).getAttenderHash();
            ConnectionVisibilityAndMap conn = new ConnectionVisibilityAndMap(app(), null, o, new ArrayList<>(Arrays.asList(group, attender)));
            conn.setBody(new BodyVisibilityGroup("true", "false"));
            conn.request();
            o.await();
        });
        as(carla, () -> {
            Outcome o = new Outcome();
            ConnectionVisibleTo conn = new ConnectionVisibleTo(app(), null, o, carla.getUser().getHash());
            conn.setBody(new BodyVisibility(ana.getUser().getHash()));
            conn.request();
            o.await();
        });
        // After bea's change for the group and carla's grant to ana, the map shows carla and no
        // longer shows bea.
        assertEquals(new HashSet<>(Arrays.asList("carla")), onMyMap());
    }

    @Test
    public void anUploadedImageIsServedBackWithItsThumbnails() throws Exception {
        signUp("ana@example.com");
        File photo = new File(app().getCacheDir(), "photo.jpg");
        // A 1000x500 JPEG, whose width differs from both thumbnail widths checked below, so those
        // widths show that the image was resized.
        ImageIO.write(new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ResponseImage image = new ConnectionImage(app(), ConnectionConstants.IMAGE, photo.getPath()).getResponse();
        assertTrue(image.getFile().length() > 0);
        assertEquals(200, ImageIO.read(new URL(image.getThumbnails().getMedium())).getWidth());
        assertEquals(800, ImageIO.read(new URL(image.getThumbnails().getLarge())).getWidth());
        // The medium link is built from the base URL, the images path and the stored file name.
        assertEquals(BASE + "images/" + image.getFile() + "/medium", image.getThumbnails().getMedium());
    }
}
