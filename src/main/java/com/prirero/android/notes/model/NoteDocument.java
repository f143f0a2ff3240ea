/*
 * Maps a note to and from JSON with Jackson, leaving out null fields and ignoring unknown
 * properties. The element list is polymorphic: each element's "type" value ("text" or "image")
 * picks TextNoteElement or ImageNoteElement on reading, and the same getter writes it back on
 * writing. A new instance starts with fp_type "note", fp_repl "unsafe" and an empty element list,
 * while callers set id, rev, owner and update time. isEmpty looks at both the older single
 * "contents" text and the elements to decide whether anything is left in the note.
 */
package com.prirero.android.notes.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A note of the active person, kept in the event database (fp_type "note") and pushed upstream.
 * Its content is a list of text and image elements; older notes hold one plain text in
 * "contents" instead.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NoteDocument {

    /**
     * Default value of fpType, so every new note is typed as a note before it is saved.
     */
    public static final String FP_TYPE = "note";

    @JsonProperty("_id")
    private String id;
    @JsonProperty("_rev")
    private String rev;
    @JsonProperty("fp_type")
    private String fpType = FP_TYPE;
    @JsonProperty("fp_repl")
    private String fpRepl = "unsafe";
    @JsonProperty("fp_owner")
    private String owner;
    @JsonProperty("timestamp_updated")
    private long timestampUpdated;
    @JsonProperty("elements")
    private List<NoteElement> elements = new ArrayList<>();
    /** Plain text of a note written before elements existed. */
    @JsonProperty("contents")
    private String contents;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRev() {
        return rev;
    }

    public void setRev(String rev) {
        this.rev = rev;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setTimestampUpdated(long timestampUpdated) {
        this.timestampUpdated = timestampUpdated;
    }

    public List<NoteElement> getElements() {
        return elements;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    /**
     * True when the note holds neither text nor images.
     */
    public boolean isEmpty() {
        // Text made only of whitespace counts as empty: "  \n" trims to "" and falls through to
        // the element check.
        if (contents != null && !contents.trim().isEmpty()) {
            return false;
        }
        for (NoteElement element : elements) {
            // Any image makes the note non-empty whatever its text holds. Every element that is
            // not IMAGE is cast to TextNoteElement, which matches the two subtypes declared below.
            if (element.getType() == NoteElement.Type.IMAGE
                    || !((TextNoteElement) element).getText().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * EXISTING_PROPERTY with visible=true reads the type id from the "type" property that getType
     * writes. Serializing therefore adds no second type field, and on reading "type" both selects
     * the subclass and stays readable.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
    @JsonSubTypes({
            @JsonSubTypes.Type(value = TextNoteElement.class, name = "text"),
            @JsonSubTypes.Type(value = ImageNoteElement.class, name = "image")})
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class NoteElement {

        public enum Type {
            @JsonProperty("text") TEXT,
            @JsonProperty("image") IMAGE
        }

        // Each subclass returns a constant, and that constant is the "type" value written to JSON.
        @JsonProperty("type")
        public abstract Type getType();
    }

    public static class TextNoteElement extends NoteElement {
        /**
         * Defaults to "", so a text element built with the no-argument constructor is empty rather
         * than null.
         */
        @JsonProperty("text")
        private String text = "";

        public TextNoteElement() {
        }

        public TextNoteElement(String text) {
            this.text = text;
        }

        @Override
        public Type getType() {
            return Type.TEXT;
        }

        public String getText() {
            // Null is turned into "", so isEmpty can trim the result without a null check.
            return text == null ? "" : text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public static class ImageNoteElement extends NoteElement {
        /** When the image was added; it also tags the image's view. */
        @JsonProperty("timestamp")
        private long timestamp;
        @JsonProperty("url")
        private String url;

        public ImageNoteElement() {
        }

        public ImageNoteElement(long timestamp, String url) {
            this.timestamp = timestamp;
            this.url = url;
        }

        @Override
        public Type getType() {
            return Type.IMAGE;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getUrl() {
            return url;
        }
    }
}
