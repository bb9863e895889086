package app.camera.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera that answers Sony's HTTP JSON-RPC API at a base address (e.g.
 * http://192.168.122.1:8080/sony): its "camera" and "avContent" services both sit under that
 * address. No discovery reads the camera's description, so the vendor is Sony and the model is
 * not known.
 */
public class HttpCameraDevice {
    private final String baseUrl;
    private final List<ServiceEntry> services = new ArrayList<>();

    public HttpCameraDevice(String baseUrl) {
        this.baseUrl = baseUrl;
        services.add(new ServiceEntry("camera", baseUrl));
        services.add(new ServiceEntry("avContent", baseUrl));
    }

    /**
     * One API service: its name and the address its requests go under (address + "/" + name).
     */
    public static class ServiceEntry {
        private final String name;
        private final String url;

        ServiceEntry(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    public List<ServiceEntry> getServices() {
        return services;
    }

    public boolean hasService(String name) {
        for (ServiceEntry s : services) {
            if (s.getName().equals(name)) return true;
        }
        return false;
    }

    public String getDeviceId() {
        return baseUrl;
    }

    public String getVendor() {
        return "Sony";
    }

    public String getModelName() {
        return "Sony camera";
    }
}
