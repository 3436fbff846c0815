/*
 * Declares an empty class with no fields and no methods.
 */
package com.seldevex.photo.location;

public class LocationUpdatesService {
}
