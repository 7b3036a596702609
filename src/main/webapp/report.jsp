<%-- A report of the registry, named by the request's name parameter, shown through the sree tags. --%>
<%@ taglib prefix="sree" uri="/WEB-INF/sree.tld" %>
<sree:create reportId="r1" name='<%= request.getParameter("name") %>' resourceUri="reports"/>
<html>
<head>
<sree:header reportId="r1"/>
</head>
<body onload="<%= pageContext.getAttribute("sreeOnLoad") %>">
<sree:toolbar reportId="r1"/>
<sree:body reportId="r1">Loading the report ...</sree:body>
</body>
</html>
