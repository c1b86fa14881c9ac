/*
 * Carries the result of observing one resource type: the run it belongs to, the resources found,
 * the sync phase and a list of NormToEnd entries. Null lists are turned into empty ones, so
 * callers can iterate without null checks.
 */
package bus.modelsjava;

import bus.models.NormToEnd;
import bus.models.Resource;
import bus.run.ResourceTypeRun;

import java.util.ArrayList;

public class ResMessageJava {

    private ResourceTypeRun resourceTypeRun;
    private ArrayList<Resource> resources;
    private String syncPhase;
    private ArrayList<NormToEnd> normToEndList;


    public ResMessageJava(ResourceTypeRun resourceTypeRun, ArrayList<Resource> resources,
                          String syncPhase, ArrayList<NormToEnd> normToEndList) {
        this.resourceTypeRun = resourceTypeRun;
        // The list passed in is kept by reference, so later changes to it show through
        // getResources.
        if(resources == null){
            this.resources = new ArrayList<Resource>();
        }
        else{
            this.resources = resources;
        }
        this.syncPhase = syncPhase;
        if(normToEndList == null){
            this.normToEndList = new ArrayList<NormToEnd>();
        }
        else{
            this.normToEndList = normToEndList;
        }
    }

    public ResourceTypeRun getResourceTypeRun() {
        return resourceTypeRun;
    }

    public ArrayList<Resource> getResources() {
        return resources;
    }

    public String getSyncPhase() {
        return syncPhase;
    }

    public ArrayList<NormToEnd> getNormToEndList() {
        return normToEndList;
    }
}
