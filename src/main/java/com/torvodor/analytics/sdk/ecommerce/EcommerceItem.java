package com.torvodor.analytics.sdk.ecommerce;

/**
 * The product a screen view is about: a page or a video, by its id (sku), name, category and
 * brand (the channel or site), with a link to it.
 */
public class EcommerceItem {

    private String sku;

    private String name;

    private String category;

    private String brand;

    private String link;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
