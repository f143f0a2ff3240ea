package com.prirero.android.models.navdoc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.prirero.android.NavDirectionsType;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.ToolbarItem;
import com.prirero.android.models.actions.NavigationBarAction;
import com.prirero.android.models.ds.SourceLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A nav document of the event: it describes one screen. Its "type" is the nav string that picks
 * the screen (NavDirectionsType) and, through the mapping below, the NavDoc subclass that Jackson
 * builds. A nav string with no subclass of its own maps to NavDoc itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = NavDoc.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = BottomNavDoc.class, name = "navigation_bar"),
        @JsonSubTypes.Type(value = MessageNavDoc.class, name = "conversation_nav"),
        @JsonSubTypes.Type(value = MessageNavDoc.class, name = "newmessage_nav"),
        @JsonSubTypes.Type(value = VoteCommentNavDoc.class, name = "votecomment_nav"),
        @JsonSubTypes.Type(value = DocumentNavDoc.class, name = "document_nav"),
        @JsonSubTypes.Type(value = MediaNavDoc.class, name = "media_nav"),
        @JsonSubTypes.Type(value = WebViewNavDoc.class, name = "webview_nav"),
        @JsonSubTypes.Type(value = WebViewNavDoc.class, name = "scan_nav"),
        @JsonSubTypes.Type(value = WebViewNavDoc.class, name = "vr_nav"),
        @JsonSubTypes.Type(value = ScannerNavDoc.class, name = "scanner_nav"),
        @JsonSubTypes.Type(value = com.prirero.android.notes.model.NoteNavDoc.class, name = "note_nav"),
        @JsonSubTypes.Type(value = EnumNavDoc.class, name = "enum_nav"),
        @JsonSubTypes.Type(value = DecoratedNavDoc.class, name = "list_nav"),
        @JsonSubTypes.Type(value = SessionsNavDoc.class, name = "sessionslist_nav"),
        @JsonSubTypes.Type(value = RenderableNavDoc.class, name = "search_nav"),
        @JsonSubTypes.Type(value = BlocksListNavDoc.class, name = "blocks_list_nav"),
        @JsonSubTypes.Type(value = AgendaNavDoc.class, name = "agenda_nav"),
})
public class NavDoc implements Serializable {

    private static final long serialVersionUID = -2454356377461870527L;

    /**
     * Scripts run on the screen's lifecycle: when it is created, each time it appears and each
     * time it disappears.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LifecycleAppScripts implements Serializable {
        private static final long serialVersionUID = 4436151337740566110L;

        @JsonProperty("on_load")
        private AppScriptInfo onLoad;
        @JsonProperty("on_appear")
        private AppScriptInfo onAppear;
        @JsonProperty("on_disappear")
        private AppScriptInfo onDisappear;

        @Nullable
        public AppScriptInfo getOnLoad() {
            return onLoad;
        }

        @Nullable
        public AppScriptInfo getOnAppear() {
            return onAppear;
        }

        @Nullable
        public AppScriptInfo getOnDisappear() {
            return onDisappear;
        }
    }

    @JsonProperty("_id")
    protected String id;

    @JsonProperty("type")
    protected String type;

    @JsonProperty("title")
    protected String title;

    @JsonProperty("fullscreen")
    protected boolean fullscreen;

    @JsonProperty("hide_top_bar")
    protected boolean topBarHidden;

    @JsonProperty("bottom_nav_index")
    protected Integer bottomNavIndex;

    @JsonProperty("ds")
    protected DataSource dataSource;

    @JsonProperty("on")
    protected ArrayList<NavEvent> navEventSpecs = new ArrayList<>();

    @JsonProperty("nav_bar_actions")
    protected ArrayList<NavigationBarAction> navigationBarActions = new ArrayList<>();

    @JsonProperty("toolbar")
    protected ArrayList<ToolbarItem> toolbar = new ArrayList<>();

    @JsonProperty("lifecycle")
    protected LifecycleAppScripts lifecycleAppScripts = new LifecycleAppScripts();

    @JsonProperty("i18n")
    protected HashMap<String, Object> i18n;

    @JsonProperty("analytics")
    protected HashMap<String, Object> analyticParams = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    /**
     * The screen this doc opens; an unknown or missing type gives UNKNOWN (the blank screen).
     */
    @JsonIgnore
    @NonNull
    public NavDirectionsType getNavType() {
        return NavDirectionsType.fromString(type);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isTopBarHidden() {
        return topBarHidden;
    }

    /**
     * Index of the bottom tab this doc is shown in, or null when it belongs to no tab.
     */
    @Nullable
    public Integer getBottomNavIndex() {
        return bottomNavIndex;
    }

    @Nullable
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Loader of this doc's data source, or null when it has none.
     */
    @JsonIgnore
    @Nullable
    public SourceLoader getSourceLoader() {
        return dataSource == null ? null : SourceLoader.forDataSource(dataSource, id);
    }

    /**
     * The values the data source works with (its params), such as a conversation's id and
     * participants; empty without a data source.
     */
    @JsonIgnore
    @NonNull
    public Map<String, Object> getDsContext() {
        return dataSource == null || dataSource.getParams() == null ? new HashMap<>() : dataSource.getParams();
    }

    @NonNull
    public ArrayList<NavEvent> getNavEventSpecs() {
        return navEventSpecs == null ? new ArrayList<>() : navEventSpecs;
    }

    @NonNull
    public ArrayList<NavigationBarAction> getNavigationBarActions() {
        return navigationBarActions == null ? new ArrayList<>() : navigationBarActions;
    }

    @NonNull
    public List<ToolbarItem> getToolbar() {
        return toolbar == null ? new ArrayList<>() : toolbar;
    }

    @NonNull
    public LifecycleAppScripts getLifecycleAppScripts() {
        return lifecycleAppScripts == null ? new LifecycleAppScripts() : lifecycleAppScripts;
    }

    /**
     * The doc's own translations, looked up before the event's i18n doc.
     */
    @Nullable
    public Map<String, Object> getI18n() {
        return i18n;
    }

    @NonNull
    public Map<String, Object> getAnalyticParams() {
        return analyticParams == null ? new HashMap<>() : analyticParams;
    }

    @JsonIgnore
    public String getBreadcrumbName() {
        return getNavType().getNavString() + " " + id;
    }
}
