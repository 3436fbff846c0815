/*
 * Three filter choices for tasks; the enum has no fields or behavior.
 */
package com.seldevex.photo.enums;

public enum TaskFilter {
    ALL, URGENT, ENDING
}
