/*
 * Collects property bindings and turns them into a ResourceTypeRef: bind calls append PropertyRefs
 * in order, and model() combines the endpoint URI, the flags and the bindings made so far.
 */
package bus.dsl

import bus.models.{Endpoint, PropertyRef, ResourceTypeRef}

class DslMapping(endpointType: String,
                 endpointName: String,
                 projectName: String,
                 name: String,
                 processOriginalResources: Boolean = true,
                 syncHyperlinks: Boolean = false,
                 mainResourceType: Boolean = false) {

  var propertyRefs: List[PropertyRef] = Nil

  def bind(normPropertyName: String, propertyName: String, inBound: Boolean = true, outBound: Boolean = true, priority: Int = 0): PropertyRef = {
    val propertyRef = PropertyRef(normPropertyName, propertyName, "", "", inBound, outBound, priority)
    // Appending rather than prepending keeps bindings in call order, and a model() call made after
    // this one includes this binding.
    propertyRefs = propertyRefs :+ propertyRef
    propertyRef
  }

  def model() = {
    val endpointUri = Endpoint.endpointUri(endpointType, endpointName, projectName)
    ResourceTypeRef(endpointUri, name, processOriginalResources, syncHyperlinks, mainResourceType, propertyRefs = propertyRefs)
  }
}
