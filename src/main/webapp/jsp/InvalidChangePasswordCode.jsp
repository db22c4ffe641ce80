<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Invalid link</title></head>
<body>
<h1>Invalid link</h1>
<p>The change password link is not valid or has already been used.</p>
</body>
</html>
