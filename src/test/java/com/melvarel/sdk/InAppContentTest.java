/*
 * Exercises in-app contents end to end against the test platform. Each test starts the SDK with a
 * daily content refresh, then waits until the "offers" image category is filled before checking
 * results. Tests check the counts sent to observers and broadcasts, filtering by category, type
 * and count, and seen reporting that survives a refetch. They also check the HTML, image and URL
 * fragments. Fragments are attached with show(), either before the SDK starts, to see them fill in
 * later, or after the contents are cached.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InAppContentTest extends PlatformTest {

    /**
     * Keeps the list order, so assertions on it also check ordering, unlike the sorting helper in
     * the message tests.
     */
    static List<String> ids(List<SMInAppContent> contents) {
        return contents.stream().map(SMInAppContent::getId).collect(Collectors.toList());
    }

    /**
     * Identical to settings(false) except for the Daily content refresh type, which every content
     * test needs.
     */
    SMSettings withContents() {
        SMSettings settings = settings(false);
        settings.InAppContentRefreshType = SMInAppRefreshType.Daily;
        return settings;
    }

    void awaitContents() {
        await(() -> !sdk.getInAppContents("offers", SMContentType.Image, -1).isEmpty());
    }

    <T extends Fragment> T show(FragmentActivity activity, T fragment) {
        // commitNow attaches the fragment synchronously, and the wait for its view lets callers
        // look up child views by id straight away.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        await(() -> fragment.getView() != null);
        return fragment;
    }

    @Test
    public void contentsAreFetchedAfterTheFirstSetInfoWithTheirImages() {
        FragmentActivity activity = activity();
        List<HashMap<String, Integer>> observed = new ArrayList<>();
        // Registered before the SDK starts, so the first fetch after the opening setInfo is
        // already observed; each value maps a category to its number of contents.
        sdk.getObserverManager().observeInAppContents(activity, observed::add);
        List<Serializable> broadcast = broadcasts("SMReceivedInAppContent", "SMDataInAppContents");

        startSdk(withContents());
        await(() -> !observed.isEmpty() && !broadcast.isEmpty());

        assertEquals(Map.of("news", 4, "offers", 3), observed.get(0));
        assertEquals(observed.get(0), broadcast.get(0));
        // The image is already present once the contents are reported, and the single GET checked
        // next shows one fetch only.
        assertNotNull(sdk.getInAppContents("offers", SMContentType.Image, 1).get(0).getImage());
        assertEquals(1, countPlatform("GET /IAC/"));
    }

    @Test
    public void contentsAreFilteredByCategoryTypeAndCountNewestFirst() {
        startSdk(withContents());
        awaitContents();
        List<SMInAppContent> async = new ArrayList<>();

        // The callback form with a count of 1 fills async later, so it is awaited before any
        // assertion reads it.
        sdk.getInAppContents("news", SMContentType.Html, 1, async::addAll);
        await(() -> !async.isEmpty());

        // Of the news contents only the HTML ones come back, html-1 ahead of html-2, which is the
        // newest-first order the test name states.
        assertEquals(List.of("iac-news-html-1", "iac-news-html-2"), ids(sdk.getInAppContents("news", SMContentType.Html, -1)));
        assertEquals(List.of("iac-news-html-1"), ids(sdk.getInAppContents("news", SMContentType.Html, 1)));
        assertEquals(List.of("iac-offers-url-1"), ids(sdk.getInAppContents("offers", SMContentType.Url, -1)));
        // A category with no contents gives an empty list, not null.
        assertTrue(sdk.getInAppContents("sports", SMContentType.Html, -1).isEmpty());
        assertEquals(List.of("iac-news-html-1"), ids(async));
        // The cache manager returns every type in the category, unfiltered and uncapped.
        assertEquals(List.of("iac-news-html-1", "iac-news-url-1", "iac-news-image-1", "iac-news-html-2"),
                ids(sdk.getCacheManager().getInAppContents("news")));
    }

    @Test
    public void aContentIsReportedSeenOnceEvenAfterARefetch() {
        startSdk(withContents());
        awaitContents();
        SMInAppContent content = sdk.getInAppContents("offers", SMContentType.Html, 1).get(0);

        sdk.setInAppContentAsSeen(content);
        sdk.setInAppContentAsSeen(content);
        // A last fetch saved as timestamp 1 is far in the past, so the fetch started on the next
        // line is due under the Daily refresh.
        new InAppContentManager().saveLastFetch(app, 1);
        sdk.getInAppContentManager().fetchContents(app);
        await(() -> countPlatform("GET /IAC/") == 2);
        // Waits until the refetch has replaced the cached object, so the next call marks a new
        // instance of the same content.
        await(() -> sdk.getInAppContents("offers", SMContentType.Html, 1).get(0) != content);
        sdk.setInAppContentAsSeen(sdk.getInAppContents("offers", SMContentType.Html, 1).get(0));
        sdk.executeLinkAction(activity(), content.getLinks()[0], content);
        awaitPlatform("button=lnk-shop");

        assertEquals(1, countPlatform("action=PushOpened push=iac-offers-html-1"));
        assertTrue(sdk.getInAppContents("offers", SMContentType.Html, 1).get(0).hasBeenSeen());
        assertEquals(platform.url() + "/media/scarves.png", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theHtmlFragmentShowsItsCardsOnceTheContentsArrive() {
        // Attached before the SDK starts, so the fragment begins without content and must refresh
        // itself when the contents arrive.
        SMInAppContentHtmlFragment fragment = show(activity(), SMInAppContentHtmlFragment.newInstance("news"));
        boolean emptyAtFirst = !fragment.hasContent();

        startSdk(withContents());
        awaitContents();
        RecyclerView list = fragment.getView().findViewById(R.id.sm_inappcontent_recycler_view);
        // Two cards, one per news HTML content.
        await(() -> list.getChildCount() == 2);
        View card = list.getChildAt(0);
        ((Button) card.findViewById(R.id.sm_iac_html_second_button)).performClick();
        awaitPlatform("action=PushOpened push=iac-news-html-2");

        assertTrue(emptyAtFirst);
        assertEquals("Store opening", ((TextView) card.findViewById(R.id.sm_iac_html_title)).getText().toString());
        assertEquals("Our new store opens on Saturday.", ((TextView) card.findViewById(R.id.sm_iac_html_body)).getText().toString().trim());
        assertEquals("Call us", ((Button) card.findViewById(R.id.sm_iac_html_second_button)).getText().toString());
        // The second card's content has no links, so even its first button is hidden.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.sm_iac_html_first_button).getVisibility());
        awaitPlatform("button=lnk-call");
        assertEquals("tel:+3220000000", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(1, countPlatform("action=PushOpened push=iac-news-html-1"));
    }

    @Test
    public void aCardReboundToAContentWithoutLinksShowsNoButton() {
        startSdk(withContents());
        awaitContents();
        SMInAppContentHtmlFragment fragment = show(activity(), SMInAppContentHtmlFragment.newInstance("news"));
        RecyclerView list = fragment.getView().findViewById(R.id.sm_inappcontent_recycler_view);
        await(() -> list.getChildCount() == 2);
        View card = list.getChildAt(0);

        // Rebinds the first card's holder to position 1 to check that a reused card hides the
        // buttons left over from its previous content.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(card), 1);

        assertEquals("Opening hours", ((TextView) card.findViewById(R.id.sm_iac_html_title)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.sm_iac_html_first_button).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.sm_iac_html_second_button).getVisibility());
    }

    @Test
    public void theImageFragmentShowsTheImageAndATapRunsItsFirstLink() {
        startSdk(withContents());
        awaitContents();
        SMInAppContentImageFragment fragment = show(activity(), SMInAppContentImageFragment.newInstance("offers"));
        ImageView image = fragment.getView().findViewById(R.id.sm_inappcontent_image_view);

        // An ACTION_UP at (1, 1) stands in for a tap; the image runs its content's first link,
        // lnk-coupon.
        image.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        awaitPlatform("button=lnk-coupon");

        assertEquals(View.VISIBLE, image.getVisibility());
        // A drawable is set, so the image was loaded into the view.
        assertNotNull(shadowOf(image.getDrawable()));
        assertEquals(platform.url() + "/media/coupon.png", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(1, countPlatform("action=PushOpened push=iac-offers-image-1"));

        // Contents fetched again are shown in the web view, in place of the image.
        SMWebView webView = fragment.getView().findViewById(R.id.sm_inappcontent_web_view);
        // Dates the last fetch to timestamp 1 so the fetch below is due, as in the seen-state
        // test.
        new InAppContentManager().saveLastFetch(app, 1);
        sdk.getInAppContentManager().fetchContents(app);
        // The web view has received HTML data once the refetch has been rendered.
        await(() -> shadowOf(webView).getLastLoadData() != null);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("/media/coupon.png"));
    }

    @Test
    public void theUrlFragmentOpensTheWebPageOfItsContent() {
        startSdk(withContents());
        awaitContents();
        SMInAppContentUrlFragment fragment = show(activity(), SMInAppContentUrlFragment.newInstance("news"));

        SMWebView webView = fragment.getView().findViewById(R.id.sm_inappcontent_web_view);
        // Merely showing the URL fragment reports the content opened.
        awaitPlatform("action=PushOpened push=iac-news-url-1");

        assertEquals(platform.url() + "/media/press.png", shadowOf(webView).getLastLoadedUrl());
        // The web view that displays content is built with file access turned off.
        assertFalse(webView.getSettings().getAllowFileAccess());
    }
}
