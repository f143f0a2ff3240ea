/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;

import java.util.ArrayList;
import java.util.List;

/** How a document is shown: paging, layout, fit and the annotation types that may be edited. */
public class PdfConfiguration implements Parcelable {
    public final PageScrollDirection scrollDirection;
    public final boolean restoreLastViewedPage;
    public final boolean zoomOutBounce;
    public final PageLayoutMode layoutMode;
    public final PageFitMode fitMode;
    public final List<AnnotationType> editableAnnotationTypes;

    PdfConfiguration(Builder b) {
        scrollDirection = b.scrollDirection;
        restoreLastViewedPage = b.restoreLastViewedPage;
        zoomOutBounce = b.zoomOutBounce;
        layoutMode = b.layoutMode;
        fitMode = b.fitMode;
        editableAnnotationTypes = new ArrayList<>(b.editableAnnotationTypes);
    }

    public static class Builder {
        PageScrollDirection scrollDirection = PageScrollDirection.HORIZONTAL;
        boolean restoreLastViewedPage = true;
        boolean zoomOutBounce = true;
        PageLayoutMode layoutMode = PageLayoutMode.AUTO;
        PageFitMode fitMode = PageFitMode.FIT_TO_SCREEN;
        List<AnnotationType> editableAnnotationTypes = new ArrayList<>();

        public Builder scrollDirection(PageScrollDirection v) { scrollDirection = v; return this; }
        public Builder restoreLastViewedPage(boolean v) { restoreLastViewedPage = v; return this; }
        public Builder zoomOutBounce(boolean v) { zoomOutBounce = v; return this; }
        public Builder layoutMode(PageLayoutMode v) { layoutMode = v; return this; }
        public Builder fitMode(PageFitMode v) { fitMode = v; return this; }
        public Builder editableAnnotationTypes(List<AnnotationType> v) { editableAnnotationTypes = v; return this; }
        public PdfConfiguration build() { return new PdfConfiguration(this); }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scrollDirection.name());
        dest.writeInt(restoreLastViewedPage ? 1 : 0);
        dest.writeInt(zoomOutBounce ? 1 : 0);
        dest.writeString(layoutMode.name());
        dest.writeString(fitMode.name());
        dest.writeInt(editableAnnotationTypes.size());
        for (AnnotationType t : editableAnnotationTypes) dest.writeString(t.name());
    }

    public static final Creator<PdfConfiguration> CREATOR = new Creator<PdfConfiguration>() {
        @Override
        public PdfConfiguration createFromParcel(Parcel in) {
            Builder b = new Builder().scrollDirection(PageScrollDirection.valueOf(in.readString()))
                    .restoreLastViewedPage(in.readInt() == 1).zoomOutBounce(in.readInt() == 1)
                    .layoutMode(PageLayoutMode.valueOf(in.readString())).fitMode(PageFitMode.valueOf(in.readString()));
            List<AnnotationType> types = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) types.add(AnnotationType.valueOf(in.readString()));
            return b.editableAnnotationTypes(types).build();
        }

        @Override
        public PdfConfiguration[] newArray(int size) { return new PdfConfiguration[size]; }
    };
}
