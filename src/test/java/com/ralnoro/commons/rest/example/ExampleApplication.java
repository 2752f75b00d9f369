/*
 * Boots a Spring application for running the library by hand and for the MockMvc tests, importing
 * the API metadata controller and the exception handler so their endpoints and error bodies are
 * active.
 */
package com.ralnoro.commons.rest.example;

import com.ralnoro.commons.rest.controllers.apimeta.ApiMetaController;
import com.ralnoro.commons.rest.exceptions.CompleteExceptionHandler;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * An example web service that hosts the library: <code>mvn spring-boot:run</code>.
 */
@SpringBootApplication
@Import({ApiMetaController.class, CompleteExceptionHandler.class})
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
