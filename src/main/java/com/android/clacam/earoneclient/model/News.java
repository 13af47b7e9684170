/*
 * Represents a news item and converts the "items" array of a JSON response into a list of them.
 * The constructor is private, so Builder.build is the only way to create one. fromJson starts a
 * builder from the required id and fills the other six fields from optional keys. Equality and
 * hashing use the id alone.
 */
package com.android.clacam.earoneclient.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class News implements Serializable {


    public final String id;
    public final String link;
    public final String title;
    public final String content;
    public final String image;
    public final String imageSmall;
    public final String date;

    /**
     * Private, so instances come only from Builder.build.
     */
    private News(String id, String link, String title, String content, String image, String imageSmall, String date) {
        this.id = id;
        this.link = link;
        this.title = title;
        this.content = content;
        this.image = image;
        this.imageSmall = imageSmall;
        this.date = date;
    }

    public static ArrayList<News> parseList(JSONObject json) throws JSONException {
        // A missing "items" key, or an element that is not an object, throws JSONException and
        // aborts the whole parse. An empty array returns an empty list.
        JSONArray items = json.getJSONArray("items");
        ArrayList<News> newsList = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            News news = Builder.fromJson(items.getJSONObject(i)).build();
            newsList.add(news);
        }
        return newsList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // id is dereferenced directly, so equals and hashCode need a non-null id. fromJson reads
        // it with getString, which throws for a missing key, while forId accepts whatever it is
        // given.
        return id.equals(((News) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "News{" +
                "id='" + id + '\'' +
                ", link='" + link + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", image='" + image + '\'' +
                ", imagesmall='" + imageSmall + '\'' +
                ", date='" + date + '\'' +
                '}';
    }

    public static class Builder {

        private String id;
        private String link;
        private String title;
        private String content;
        private String image;
        private String imageSmall;
        private String date;

        Builder(String id) {
            this.id = id;
        }

        /**
         * Does the same as the package-private constructor, so code outside this package can start
         * a builder.
         */
        public static Builder forId(String id) {
            return new Builder(id);
        }

        public static Builder fromJson(JSONObject jsonObject) throws JSONException {
            // Only "id" is mandatory. Every other field becomes an empty string when its key is
            // absent. The lowercase key "imagesmall" fills imageSmall.
            Builder builder = Builder.forId(jsonObject.getString("id"));
            builder.withLink(jsonObject.optString("link"));
            builder.withTitle(jsonObject.optString("title"));
            builder.withContent(jsonObject.optString("content"));
            builder.withImage(jsonObject.optString("image"));
            builder.withImageSmall(jsonObject.optString("imagesmall"));
            builder.withDate(jsonObject.optString("date"));
            return builder;
        }

        public Builder withContent(String content) {
            this.content = content;
            return this;
        }

        public News build() {
            return new News(id, link, title, content, image, imageSmall, date);
        }

        public Builder withDate(String date) {
            this.date = date;
            return this;
        }

        public Builder withImage(String image) {
            this.image = image;
            return this;
        }

        public Builder withImageSmall(String imageSmall) {
            this.imageSmall = imageSmall;
            return this;
        }

        public Builder withLink(String link) {
            this.link = link;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
