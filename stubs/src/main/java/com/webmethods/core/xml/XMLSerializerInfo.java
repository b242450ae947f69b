// Replacement for the process model's XML library: options for reading a model file (none here).
package com.webmethods.core.xml;

public class XMLSerializerInfo {
}
