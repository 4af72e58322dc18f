/*
 * Extends the AndroidX FileProvider unchanged and adds no behavior of its own.
 */
package net.velnetec.blackeye;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
