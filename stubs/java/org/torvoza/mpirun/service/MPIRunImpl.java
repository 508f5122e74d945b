package org.torvoza.mpirun.service;

import java.rmi.RemoteException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.message.MessageElement;
import org.apache.axis.utils.XMLUtils;
import org.oasis.wsrf.properties.GetMultipleResourcePropertiesResponse;
import org.oasis.wsrf.properties.GetMultipleResourceProperties_Element;
import org.oasis.wsrf.properties.GetResourcePropertyResponse;
import org.oasis.wsrf.properties.QueryExpressionType;
import org.oasis.wsrf.properties.QueryResourcePropertiesResponse;
import org.oasis.wsrf.properties.QueryResourceProperties_Element;
import org.torvoza.mpirun.stubs.MPIRunPortType;
import org.torvoza.mpirun.stubs.MpirunBLOCKRequest;
import org.torvoza.mpirun.stubs.MpirunBLOCKResponse;
import org.torvoza.mpirun.stubs.MpirunGRAMRequest;
import org.torvoza.mpirun.stubs.MpirunGRAMResponse;
import org.torvoza.mpirun.stubs.MpirunRequest;
import org.torvoza.mpirun.stubs.MpirunResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the MPIRun grid service, hosted by MPIRunContainer. Each run creates a result
 * resource (MPIRunResultResourceImpl) that runs the job with this machine's mpirun; a GRAM run, which
 * would go through a grid job manager, is the same local launch. The service's resource properties
 * are WS-ResourceLifetime's CurrentTime and TerminationTime (nil: the service does not end).
 */
public class MPIRunImpl implements MPIRunPortType {

	private static final String LIFETIME = "http://docs.oasis-open.org/wsrf/2004/06/wsrf-WS-ResourceLifetime-1.2-draft-01.xsd";
	private static final String XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";

	public MpirunResponse mpirun(MpirunRequest request) throws RemoteException {
		return new MpirunResponse(MPIRunResultResourceImpl.create(request.getArguments(),
				request.getInputFileNames(), request.getInputFiles(), false));
	}

	public MpirunBLOCKResponse mpirunBLOCK(MpirunBLOCKRequest request) throws RemoteException {
		return new MpirunBLOCKResponse(MPIRunResultResourceImpl.create(request.getArguments(),
				request.getInputFileNames(), request.getInputFiles(), true));
	}

	public MpirunGRAMResponse mpirunGRAM(MpirunGRAMRequest request) throws RemoteException {
		return new MpirunGRAMResponse(MPIRunResultResourceImpl.create(request.getArguments(),
				request.getInputFileNames(), request.getInputFiles(), false));
	}

	public GetResourcePropertyResponse getResourceProperty(QName name) throws RemoteException {
		return new GetResourcePropertyResponse(property(name));
	}

	public GetMultipleResourcePropertiesResponse getMultipleResourceProperties(
			GetMultipleResourceProperties_Element request) throws RemoteException {
		List<MessageElement> found = new ArrayList<MessageElement>();
		for (QName name : request.getResourceProperty()) {
			found.addAll(List.of(property(name)));
		}
		return new GetMultipleResourcePropertiesResponse(found.toArray(new MessageElement[0]));
	}

	public QueryResourcePropertiesResponse queryResourceProperties(QueryResourceProperties_Element request)
			throws RemoteException {
		QueryExpressionType query = request.getQueryExpression();
		if (!XPATH.equals(String.valueOf(query.getDialect()))) {
			throw new AxisFault("Unknown query expression dialect " + query.getDialect());
		}
		try {
			return new QueryResourcePropertiesResponse(elements((NodeList) XPathFactory.newInstance().newXPath()
					.evaluate(query.get_value(), properties(), XPathConstants.NODESET)));
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}

	private static MessageElement[] property(QName name) throws RemoteException {
		MessageElement[] found = elements(properties().getDocumentElement()
				.getElementsByTagNameNS(name.getNamespaceURI(), name.getLocalPart()));
		if (found.length == 0) {
			throw new AxisFault("Unknown resource property " + name);
		}
		return found;
	}

	private static MessageElement[] elements(NodeList nodes) {
		MessageElement[] elements = new MessageElement[nodes.getLength()];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = new MessageElement((Element) nodes.item(i));
		}
		return elements;
	}

	/** The resource-property document, as it stands now. */
	private static Document properties() throws RemoteException {
		try {
			Document document = XMLUtils.newDocument();
			Element root = document.createElementNS("http://mpirun.torvoza.org/MPIRun", "MPIRunResourceProperties");
			document.appendChild(root);
			root.appendChild(document.createElementNS(LIFETIME, "wsrl:CurrentTime")).setTextContent(Instant.now().toString());
			((Element) root.appendChild(document.createElementNS(LIFETIME, "wsrl:TerminationTime")))
					.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:nil", "true");
			return document;
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}
}
