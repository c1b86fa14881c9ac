// @GENERATOR:play-routes-compiler

import play.api.mvc.Call
import play.core.routing.ReverseRouteContext


import _root_.controllers.Assets.Asset

package controllers {

  /**
   * Builds Call values (HTTP method plus URL) for the asset route; _prefix is by-name, so it is
   * read again on every build and a changed prefix shows up in later URLs.
   */
  class ReverseAssets(_prefix: => String) {
    /**
     * Returns the separator placed between the prefix and the route path: empty when the prefix
     * already ends in "/", otherwise "/"; for example prefix "/" gives "/assets/x" and prefix
     * "/app" gives "/app/assets/x", so no double slash appears.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The file segment is rendered by whatever PathBindable[Asset] is found implicitly, with a
     * route context holding the fixed "path" parameter "/public" in implicit scope for that binder
     * to read.
     */
    def versioned(file:Asset): Call = {
      // Declared lazy and implicit so the binder in the next line can pick it up; the bare
      // trailing reference only evaluates it.
      implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("path", "/public"))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "assets/" + implicitly[play.api.mvc.PathBindable[Asset]].unbind("file", file))
    }
  
  }

  /**
   * Holds a single parameterless PUT route; the empty ReverseRouteContext import supplies the
   * implicit context the call site expects.
   */
  class ReverseResourceTypesController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def update(): Call = {
      import ReverseRouteContext.empty
      Call("PUT", _prefix + { _defaultPrefix } + "resourceTypes/update")
    }
  
  }

  /**
   * Each dynamic segment is passed through dynamicString before the String binder renders it, so
   * characters such as "/" inside an id are encoded rather than splitting the path.
   */
  class ReverseConfigurationsController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * With prefix "/", id "7" and endpointUri "e", this yields GET
     * "/configurations/7/endpoints/e/resourceTypeHeaders".
     */
    def resourceTypeHeaders(id:String, endpointUri:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "configurations/" + implicitly[play.api.mvc.PathBindable[String]].unbind("id", play.core.routing.dynamicString(id)) + "/endpoints/" + implicitly[play.api.mvc.PathBindable[String]].unbind("endpointUri", play.core.routing.dynamicString(endpointUri)) + "/resourceTypeHeaders")
    }
  
    /**
     * Shares the URL "/configurations/{id}" with update and delete; only the HTTP method (GET,
     * PUT, DELETE) tells them apart.
     */
    def show(id:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "configurations/" + implicitly[play.api.mvc.PathBindable[String]].unbind("id", play.core.routing.dynamicString(id)))
    }
  
    /**
     * Same URL as index; POST versus GET selects create or list.
     */
    def create(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "configurations")
    }
  
    /**
     * PUT actions on one configuration (duplicate, resync, test) differ only in the fixed suffix
     * after the encoded id.
     */
    def duplicate(id:String): Call = {
      import ReverseRouteContext.empty
      Call("PUT", _prefix + { _defaultPrefix } + "configurations/" + implicitly[play.api.mvc.PathBindable[String]].unbind("id", play.core.routing.dynamicString(id)) + "/duplicate")
    }
  
    def removeQs(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "configurations/removeQs")
    }
  
    def resync(id:String): Call = {
      import ReverseRouteContext.empty
      Call("PUT", _prefix + { _defaultPrefix } + "configurations/" + implicitly[play.api.mvc.PathBindable[String]].unbind("id", play.core.routing.dynamicString(id)) + "/resync")
    }
  
    /**
     * Two dynamic segments, each encoded separately: id "7" and projectUri "p" give PUT
     * "/configurations/7/test/p".
     */
    def test(id:String, projectUri:String): Call = {
      import ReverseRouteContext.empty
      Call("PUT", _prefix + { _defaultPrefix } + "configurations/" + implicitly[play.api.mvc.PathBindable[String]].unbind("id", play.core.routing.dynamicString(id)) + "/test/" + implicitly[play.api.mvc.PathBindable[String]].unbind("projectUri", play.core.routing.dynamicString(projectUri)))
    }
  
    def delete(id:String): Call = {
      import ReverseRouteContext.empty
      Call("DELETE", _prefix + { _defaultPrefix } + "configurations/" + implicitly[play.api.mvc.PathBindable[String]].unbind("id", play.core.routing.dynamicString(id)))
    }
  
    def update(id:String): Call = {
      import ReverseRouteContext.empty
      Call("PUT", _prefix + { _defaultPrefix } + "configurations/" + implicitly[play.api.mvc.PathBindable[String]].unbind("id", play.core.routing.dynamicString(id)))
    }
  
    /**
     * Three encoded segments in fixed order: id, endpointUri, then resourceTypeName.
     */
    def resourceTypeDetail(id:String, endpointUri:String, resourceTypeName:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "configurations/" + implicitly[play.api.mvc.PathBindable[String]].unbind("id", play.core.routing.dynamicString(id)) + "/endpoints/" + implicitly[play.api.mvc.PathBindable[String]].unbind("endpointUri", play.core.routing.dynamicString(endpointUri)) + "/resourceTypeDetail/" + implicitly[play.api.mvc.PathBindable[String]].unbind("resourceTypeName", play.core.routing.dynamicString(resourceTypeName)))
    }
  
    /**
     * Fixed paths like "configurations/stop" and "configurations/run" use GET and take no
     * arguments.
     */
    def stop(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "configurations/stop")
    }
  
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "configurations")
    }
  
    def run(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "configurations/run")
    }
  
  }

  class ReverseUiController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "ui")
    }
  
  }

  class ReverseUsersController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Both user routes share "/users"; POST saves and GET lists.
     */
    def save(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "users")
    }
  
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "users")
    }
  
  }

  class ReverseApplication(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Uses the prefix alone, without _defaultPrefix, so prefix "/" yields "/" and prefix "/app"
     * yields "/app" with no trailing slash.
     */
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix)
    }
  
  }

  class ReverseMonitoringController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The queue name is encoded as one path segment after "monitoring/cleanQueue/".
     */
    def cleanQueue(queueName:String): Call = {
      import ReverseRouteContext.empty
      Call("PUT", _prefix + { _defaultPrefix } + "monitoring/cleanQueue/" + implicitly[play.api.mvc.PathBindable[String]].unbind("queueName", play.core.routing.dynamicString(queueName)))
    }
  
    /**
     * A PUT with no arguments, unlike cleanQueue, which targets one named queue.
     */
    def removeAllQueues(): Call = {
      import ReverseRouteContext.empty
      Call("PUT", _prefix + { _defaultPrefix } + "monitoring/removeAllQueues")
    }
  
    def index(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "monitoring")
    }
  
  }

  class ReverseLogController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def log(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "log")
    }
  
  }

  /**
   * Builds login and logout as POST calls and test as a GET call, all directly under the prefix.
   */
  class ReverseSessionController(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def logout(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "logout")
    }
  
    def test(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "test")
    }
  
    def login(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "login")
    }
  
  }


}
