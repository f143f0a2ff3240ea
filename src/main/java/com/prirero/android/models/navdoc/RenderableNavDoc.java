package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * A nav doc whose data is drawn as rows. Its render info holds the row templates (Mustache) that
 * BaseRowsDataCalculator and ViewsCache render with each row's values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = RenderableNavDoc.class)
public class RenderableNavDoc extends NavDoc {

    private static final long serialVersionUID = 1L;

    @JsonProperty("render_info")
    protected RenderInfo renderInfo = new RenderInfo();

    public RenderInfo getRenderInfo() {
        return renderInfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RenderInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /** Row kind, also the key of the row's theme directives (e.g. "titlerow_nav"). */
        @JsonProperty("row_type")
        private String rowNavRenderType = "titlerow_nav";
        @JsonProperty("title")
        private String title;
        @JsonProperty("subtitle")
        private String subtitle;
        @JsonProperty("image")
        private String image;
        /** Header of the row in grouped lists; indexed lists use the title's first letter. */
        @JsonProperty("section")
        private String section;
        /** Rendered to "true" for a group that starts expanded. */
        @JsonProperty("expand")
        private String expand;

        public String getRowNavRenderType() {
            return rowNavRenderType;
        }

        public void setRowNavRenderType(String rowNavRenderType) {
            this.rowNavRenderType = rowNavRenderType;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getImage() {
            return image;
        }

        public String getSection() {
            return section;
        }

        public String getExpand() {
            return expand;
        }
    }
}
