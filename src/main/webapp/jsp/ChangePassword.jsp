<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The form posts to the URL of the page, whose query string holds the code. --%>
<!DOCTYPE html>
<html>
<head><title>Change password</title></head>
<body>
<h1>Change password</h1>
<% Object status = request.getAttribute("status"); %>
<% if (status != null) { %>
<p>The password was not changed (<%= status.toString().replaceAll("[^A-Za-z0-9_]", "") %>).</p>
<% } %>
<form method="post">
<p><label>New password <input type="password" name="password"></label></p>
<p><label>Confirm password <input type="password" name="confirmPassword"></label></p>
<p><input type="submit" value="Change password"></p>
</form>
</body>
</html>
