/*
 * An empty type: it declares no fields or methods of its own.
 */
package com.lannoren.appmakerstorenative.data.entity.program;

public class FormResult {
}
