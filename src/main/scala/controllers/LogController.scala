package controllers

import java.io.File
import java.nio.file.Files

import play.api.mvc._

class LogController extends Controller {

  // Where Play's production logging writes, relative to the working directory.
  val logFile = new File("logs/application.log")

  def log() = AuthAction {
    if (logFile.isFile) Ok(new String(Files.readAllBytes(logFile.toPath), "UTF-8"))
    else NotFound("No log file " + logFile.getPath)
  }
}
