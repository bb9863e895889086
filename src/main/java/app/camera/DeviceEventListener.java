/*
 * Callback interface carrying object handles, progress, error codes, property values and lists,
 * and handle lists. Every method has an empty default body, so an implementation overrides only
 * the notifications it handles and ignores the rest.
 */
package app.camera;

import java.util.ArrayList;
import java.util.List;

public interface DeviceEventListener {
	default void onStart2() {
	}

	default void onObjectAdded(int objectHandle) {
	}

	default void onProgress(int progress) {
	}

	default void onEnd() {
	}

	default void onCancel2() {
	}

	default void onObjectRemoved(int objectHandle) {
	}

	default void onError(int errorCode) {
	}

	default void onPropertyValue(short propertyCode, int propertyValue) {
	}

	default void onPropertyChanged(String propertyName, String propertyValue) {
	}

	default void onPropertyListChanged(short propertyCode, ArrayList<Integer> values) {
	}

	default void onDeviceReset() {
	}

	default void onComplete() {
	};

	default void onOperationCode(short operationCode) {
	};

	default void onStoreFull(int storageId) {
	};

	default void onObjectHandles(List<Integer> result) {
	}

	default void onConnected() {
	}

	default void onObjectChanged(int objectHandle) {
	}

	default void onThumbnailChanged(int objectHandle) {
	}

	default void onStorageIds(List<Integer> storageIds) {
	}

	default void onDownloadFinished(int objectHandle) {
	}
}
