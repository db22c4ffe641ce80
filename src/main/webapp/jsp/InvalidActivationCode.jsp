<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Invalid activation code</title></head>
<body>
<h1>Invalid activation code</h1>
<p>The activation link is not valid or the account is already active.</p>
</body>
</html>
