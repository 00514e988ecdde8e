package com.renvolia.framework.model.okhttp3;

/**
 * The advert that the app holds for its current screen. No member is read yet.
 */
public class AimAdvert {
}
